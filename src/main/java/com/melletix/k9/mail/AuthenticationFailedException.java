/*
 * Subclass of MessagingException for rejected credentials. Callers can catch it apart from other
 * failures, while general MessagingException handlers still receive it.
 */
package com.melletix.k9.mail;

/**
 * The server rejected the credentials.
 */
public class AuthenticationFailedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
