/*
 * Checked base exception whose constructors mirror Exception's, except for how the cause-only form
 * builds its message.
 */
package com.melletix.k9.mail;

/**
 * Checked exception for every failure of the mail core: protocol errors, storage errors, bad
 * server settings.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessagingException(Throwable cause) {
        // The message is the cause's own message rather than Throwable's default cause.toString().
        // A null cause gives a null message.
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
