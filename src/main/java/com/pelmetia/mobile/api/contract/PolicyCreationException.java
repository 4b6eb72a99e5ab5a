/*
 * Checked exception carrying a message and cause, which CksException extends.
 */
package com.pelmetia.mobile.api.contract;

public class PolicyCreationException extends Exception {
    public PolicyCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
