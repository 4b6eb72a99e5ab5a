/*
 * Subclass of MessagingException for certificate failures, so callers can react to them apart from
 * other connection or protocol errors.
 */
package com.melletix.k9.mail;

/**
 * The server's certificate could not be validated.
 */
public class CertificateValidationException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
