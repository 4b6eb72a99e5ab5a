/*
 * Outcome of one server-settings check: a success flag plus an optional error. The presenter tests
 * success, then policy error, then access denied, then any other error; a plain ofResult(false)
 * with no error falls through to the wrong-settings case.
 */
package com.pelmetia.mobile.setup.eas;

import com.melletix.k9.backend.eas.AccessDeniedException;
import com.melletix.k9.protocol.eas.PolicyException;
import com.pelmetia.mobile.common.Validation;

class CheckResult {
    private final boolean success;
    private final Exception error;

    private CheckResult(boolean success, Exception error) {
        this.success = success;
        this.error = error;
    }

    public static CheckResult ofResult(boolean result) {
        return new CheckResult(result, null);
    }

    /**
     * Error results always have success false, and the error is passed through sanitize before it
     * is stored.
     */
    public static CheckResult ofError(Exception error) {
        error = Validation.sanitize(error);
        return new CheckResult(false, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isPolicyError() {
        return error instanceof PolicyException;
    }

    /**
     * Throws IllegalStateException unless isPolicyError holds, so callers test that first.
     */
    public PolicyException getPolicyError() {
        if (!isPolicyError()) {
            throw new IllegalStateException("Not a policy error");
        }
        return (PolicyException) error;
    }

    public boolean isAccessDenied() {
        return error instanceof AccessDeniedException;
    }
}
