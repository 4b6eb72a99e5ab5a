/*
 * Outcome of a protected send. success carries the built message, cksFailure carries a server
 * error, and failure carries only a code. Each getter checks the code first and throws
 * IllegalStateException when its value does not belong to that code.
 */
package com.pelmetia.mobile.secure;

import com.pelmetia.mobile.api.dto.CksError;

public class SecureSendResult {

    private final com.melletix.k9.mail.internet.MimeMessage message;

    private final SecureSendResultCode resultCode;

    private final CksError cksError;

    public static SecureSendResult success(com.melletix.k9.mail.internet.MimeMessage message) {
        return new SecureSendResult(SecureSendResultCode.SUCCESS, message, null);
    }

    public static SecureSendResult failure(SecureSendResultCode errorCode) {
        return new SecureSendResult(errorCode, null, null);
    }

    public static SecureSendResult cksFailure(CksError cksError) {
        return new SecureSendResult(SecureSendResultCode.CKS_ERROR, null, cksError);
    }

    private SecureSendResult(SecureSendResultCode resultCode, com.melletix.k9.mail.internet.MimeMessage message,
            CksError cksError) {
        this.message = message;
        this.resultCode = resultCode;
        this.cksError = cksError;
    }

    public SecureSendResultCode getResultCode() {
        return resultCode;
    }

    public com.melletix.k9.mail.internet.MimeMessage getMessage() {
        // Example: a result from cksFailure has code CKS_ERROR, so asking it for the message
        // throws instead of returning null.
        if (resultCode != SecureSendResultCode.SUCCESS) {
            throw new IllegalStateException("resultCode != SUCCESS");
        }
        return message;
    }

    public CksError getCksError() {
        // Results from success or from failure with any other code throw here.
        if (resultCode != SecureSendResultCode.CKS_ERROR) {
            throw new IllegalStateException("resultCode != CKS_ERROR");
        }
        return cksError;
    }
}
