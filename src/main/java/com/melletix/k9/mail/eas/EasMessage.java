/*
 * Parses an ActiveSync message from a stream through the inherited MIME parser and exposes its
 * header store directly, so changes made through getHeaders apply to the message itself.
 */
package com.melletix.k9.mail.eas;

import java.io.IOException;
import java.io.InputStream;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeHeader;
import com.melletix.k9.mail.internet.MimeMessage;

/**
 * A MIME message handled by the Exchange ActiveSync backend.
 */
public class EasMessage extends MimeMessage {

    public EasMessage() {
    }

    /**
     * Creates an empty message and fills its headers and body tree from the stream; parse errors
     * surface as MessagingException.
     */
    public static EasMessage parse(InputStream in) throws IOException, MessagingException {
        EasMessage message = new EasMessage();
        message.readFrom(in);
        return message;
    }

    /**
     * Returns the message's own MimeHeader instance, not a copy, so adding or removing fields here
     * changes what the message writes.
     */
    public MimeHeader getHeaders() {
        return getMimeHeader();
    }
}
