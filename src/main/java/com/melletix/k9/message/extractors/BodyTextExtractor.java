/*
 * Returns a message body in the requested format by trying the matching MIME part first and
 * converting the other type as a fallback. HTML requests escape plain text into HTML; text
 * requests flatten HTML into readable lines.
 */
package com.melletix.k9.message.extractors;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.message.SimpleMessageFormat;
import com.melletix.k9.message.html.HtmlConverter;

/**
 * The body text of a message in the wanted format, converted from the other format when the
 * message only has that one.
 */
public final class BodyTextExtractor {
    private BodyTextExtractor() {
    }

    /** Never null; an empty string when the message has no text part. */
    public static String getBodyTextFromMessage(Message message, SimpleMessageFormat format) {
        // A part whose text can't be read counts as missing, so the other type is tried; e.g. an
        // HTML request on a text-only message returns the escaped text wrapped in pre.
        if (format == SimpleMessageFormat.HTML) {
            Part part = MimeUtility.findFirstPartByMimeType(message, "text/html");
            if (part != null) {
                String text = MessageExtractor.getTextFromPart(part);
                if (text != null) {
                    return text;
                }
            }
            part = MimeUtility.findFirstPartByMimeType(message, "text/plain");
            if (part != null) {
                String text = MessageExtractor.getTextFromPart(part);
                if (text != null) {
                    return HtmlConverter.textToHtml(text);
                }
            }
        } else {
            // Any format other than HTML takes this path: plain text wins, and HTML is only
            // flattened when no plain text part yields text.
            Part part = MimeUtility.findFirstPartByMimeType(message, "text/plain");
            if (part != null) {
                String text = MessageExtractor.getTextFromPart(part);
                if (text != null) {
                    return text;
                }
            }
            part = MimeUtility.findFirstPartByMimeType(message, "text/html");
            if (part != null) {
                String text = MessageExtractor.getTextFromPart(part);
                if (text != null) {
                    return HtmlConverter.htmlToText(text);
                }
            }
        }
        return "";
    }
}
