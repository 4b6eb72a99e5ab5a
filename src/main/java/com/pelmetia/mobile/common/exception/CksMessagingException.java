package com.pelmetia.mobile.common.exception;

import com.melletix.k9.mail.MessagingException;
import com.pelmetia.mobile.api.dto.CksError;

/**
 * A {@link MessagingException} carrying the {@link CksError} that caused it.
 */
public class CksMessagingException extends MessagingException {

    private final CksError error;

    public CksMessagingException(CksError error) {
        // The message is always "CksError" and has no cause. The details are reached only through
        // getError().
        super("CksError", null);
        this.error = error;
    }

    public CksError getError() {
        return error;
    }
}
