/*
 * Builds a Message-ID of the form <UPPERCASE-UUID@host>, taking the host from the first From
 * address, then the first Reply-To address, then a fixed default; one shared instance serves all
 * callers.
 */
package com.melletix.k9.mail.internet;

import java.util.UUID;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;

/**
 * Creates Message-ID values: a random unique part at the sender's domain.
 */
public class MessageIdGenerator {
    private static final MessageIdGenerator INSTANCE = new MessageIdGenerator();

    public static MessageIdGenerator getInstance() {
        return INSTANCE;
    }

    public String generateMessageId(Message message) {
        String hostname = null;
        Address[] from = message.getFrom();
        if (from != null && from.length > 0) {
            hostname = from[0].getHostname();
        }
        // Reply-To is consulted only when From is missing, empty, or its first address has no
        // hostname.
        if (hostname == null) {
            Address[] replyTo = message.getReplyTo();
            if (replyTo != null && replyTo.length > 0) {
                hostname = replyTo[0].getHostname();
            }
        }
        if (hostname == null) {
            hostname = "email.android.com";
        }
        // The random UUID keeps ids unique across calls. Upper-casing with Locale.US keeps hex
        // letters ASCII whatever the device locale.
        return "<" + UUID.randomUUID().toString().toUpperCase(java.util.Locale.US) + "@" + hostname + ">";
    }
}
