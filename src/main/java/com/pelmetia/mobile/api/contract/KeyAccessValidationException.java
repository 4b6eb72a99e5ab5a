/*
 * Unchecked error raised when a contract's keyAccess data fails validation.
 */
package com.pelmetia.mobile.api.contract;

class KeyAccessValidationException extends RuntimeException {
    public KeyAccessValidationException(String detailMessage) {
        super(detailMessage);
    }
}
