/*
 * Messaging failure with fixed text, thrown for forbidden server responses.
 */
package com.melletix.k9.backend.eas;

import com.melletix.k9.mail.MessagingException;

public class AccessDeniedException extends MessagingException {
    public AccessDeniedException() {
        super("Access denied");
    }
}
