/*
 * Carries a parsed CksError as a checked PolicyCreationException with the message "CksError" and
 * no cause.
 */
package com.pelmetia.mobile.api.contract;

import com.pelmetia.mobile.api.dto.CksError;

public class CksException extends PolicyCreationException {
    private final CksError error;

    public CksException(CksError error) {
        super("CksError", null);
        this.error = error;
    }

    public CksError getError() {
        return error;
    }
}
