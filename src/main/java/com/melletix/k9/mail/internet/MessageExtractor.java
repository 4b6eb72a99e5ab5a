/*
 * Extracts readable text and attachment parts from a parsed part tree. Text extraction removes the
 * transfer encoding through MimeUtility.decodeBody and then decodes the bytes with the part's
 * charset. Attachment collection walks multipart containers recursively and collects the leaves
 * that are not plain or HTML text.
 */
package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

/**
 * Reads the text of parts.
 */
public final class MessageExtractor {
    private MessageExtractor() {
    }

    /**
     * The decoded text of a text part; null when the part is not text or has no body.
     */
    public static String getTextFromPart(Part part) {
        if (part == null) {
            return null;
        }
        Body body = part.getBody();
        if (body == null) {
            return null;
        }
        // A TextBody already holds decoded text, so it is returned as is without any charset or
        // transfer decoding.
        if (body instanceof TextBody) {
            return ((TextBody) body).getRawText();
        }
        if (body instanceof Multipart) {
            return null;
        }
        String mimeType = part.getMimeType();
        if (!MimeUtility.isSameMimeType(mimeType, "text/*") && !MimeUtility.isSameMimeType(mimeType, "message/*")) {
            return null;
        }
        try (InputStream in = MimeUtility.decodeBody(body)) {
            return new String(IOUtils.toByteArray(in), charsetOf(part));
        } catch (IOException | MessagingException e) {
            return null;
        }
    }

    private static Charset charsetOf(Part part) {
        // A missing charset parameter, or one the platform rejects (Charset.forName throws an
        // unchecked exception), falls back to UTF-8.
        String charset = MimeUtility.getCharsetFromContentType(part.getContentType());
        if (charset != null) {
            try {
                return Charset.forName(charset);
            } catch (RuntimeException e) {
                // unknown charset
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * The leaf parts that are neither the main text nor multipart containers: attachments and
     * inline images.
     */
    public static List<Part> collectAttachments(Part part) {
        List<Part> attachments = new ArrayList<>();
        // The root is passed with topLevel true, so a single-part message never lists itself; an
        // image-only message therefore gives an empty list.
        collectAttachments(part, attachments, true);
        return attachments;
    }

    private static void collectAttachments(Part part, List<Part> out, boolean topLevel) {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            for (BodyPart bodyPart : ((Multipart) body).getBodyParts()) {
                collectAttachments(bodyPart, out, false);
            }
            return;
        }
        String disposition = part.getDisposition();
        // Only the disposition token before the first ';' is compared, so "attachment;
        // filename=a.txt" counts as an attachment.
        boolean isAttachmentDisposition = disposition != null
                && MimeUtility.getHeaderParameter(disposition, null).equalsIgnoreCase("attachment");
        boolean isText = MimeUtility.isSameMimeType(part.getMimeType(), "text/plain")
                || MimeUtility.isSameMimeType(part.getMimeType(), "text/html");
        // Nested text/plain or text/html leaves count only with an attachment disposition.
        // Example: multipart/mixed holding text/plain and image/png gives just the png.
        if (!topLevel && (isAttachmentDisposition || !isText)) {
            out.add(part);
        }
    }
}
