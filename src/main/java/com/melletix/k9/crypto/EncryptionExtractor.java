package com.melletix.k9.crypto;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;

/**
 * Hook called when a downloaded message is stored: recognizes encrypted content and supplies
 * what the store writes for it instead of the plain preview and attachment count.
 */
public interface EncryptionExtractor {
    /** Null when the message is not encrypted. */
    EncryptionResult extractEncryption(Message message) throws MessagingException;
}
