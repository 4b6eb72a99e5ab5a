/*
 * Builds a short preview from the first readable body, preferring plain text and flattening HTML
 * otherwise. Quoted lines are dropped, whitespace is collapsed and the length is capped. A NONE
 * result comes back when no part yields text.
 */
package com.melletix.k9.message.extractors;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.message.html.HtmlConverter;

/**
 * The preview line of a message: the start of its text, whitespace collapsed.
 */
public class MessagePreviewCreator {
    private static final int MAX_PREVIEW_LENGTH = 512;

    public static MessagePreviewCreator newInstance() {
        return new MessagePreviewCreator();
    }

    public PreviewResult createPreview(Message message) {
        Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain");
        String text = null;
        if (textPart != null) {
            text = MessageExtractor.getTextFromPart(textPart);
        }
        if (text == null) {
            Part htmlPart = MimeUtility.findFirstPartByMimeType(message, "text/html");
            if (htmlPart != null) {
                String html = MessageExtractor.getTextFromPart(htmlPart);
                if (html != null) {
                    text = HtmlConverter.htmlToText(html);
                }
            }
        }
        if (text == null) {
            return PreviewResult.none();
        }
        // Quote lines go before whitespace collapses, since afterwards line starts are lost; every
        // whitespace run, newlines included, becomes one space.
        String preview = stripQuotes(text).replaceAll("\\s+", " ").trim();
        // Keeps 511 characters plus an ellipsis, so a 600-character text ends up exactly 512 long.
        if (preview.length() > MAX_PREVIEW_LENGTH) {
            preview = preview.substring(0, MAX_PREVIEW_LENGTH - 1) + "\u2026";
        }
        return PreviewResult.text(preview);
    }

    /**
     * Drops each line whose first character is '>', splitting on LF or CRLF; a quote indented by a
     * space stays.
     */
    private static String stripQuotes(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith(">")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
