/*
 * Counts a message's attachments as the number of parts MessageExtractor.collectAttachments
 * returns, the same collector the message view extractor uses.
 */
package com.melletix.k9.message.extractors;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.internet.MessageExtractor;

/**
 * Counts the attachments of a message.
 */
public class AttachmentCounter {
    public static AttachmentCounter newInstance() {
        return new AttachmentCounter();
    }

    public int getAttachmentCount(Message message) {
        return MessageExtractor.collectAttachments(message).size();
    }
}
