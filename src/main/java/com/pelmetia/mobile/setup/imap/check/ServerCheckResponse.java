/*
 * Serializable result of a server check that carries either a success flag or an error message.
 */
package com.pelmetia.mobile.setup.imap.check;

import java.io.Serializable;

public class ServerCheckResponse implements Serializable {
    private String errorMessage;
    private boolean success;

    ServerCheckResponse(boolean success) {
        this.success = success;
    }

    /**
     * An error response leaves success at its default of false.
     */
    ServerCheckResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }
}
