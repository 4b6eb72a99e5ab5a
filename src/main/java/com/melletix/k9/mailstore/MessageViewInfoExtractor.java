/*
 * Builds a MessageViewInfo from a message or a substitute content part. It picks an HTML body,
 * falling back to escaped plain text, then walks the collected attachment parts in order. Each
 * part gets a display name, size, content URI and inline flag. Content-ID to URI pairs feed the
 * AttachmentResolver used for inline images.
 */
package com.melletix.k9.mailstore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.net.Uri;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.BinaryMemoryBody;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.message.html.HtmlConverter;
import com.melletix.k9.provider.EmailProvider;

/**
 * Turns a message into what the message view shows: the HTML body, the attachment list with
 * content URIs, and the resolver for inline images.
 */
public class MessageViewInfoExtractor {
    private final Context context;

    public MessageViewInfoExtractor(Context context) {
        this.context = context;
    }

    /**
     * @param message the message (a stored one, for attachment URIs)
     * @param contentPart the part to show instead of the message's own content (e.g. a
     *        decrypted one); null for the message itself
     * @param isContentComplete true when the caller knows the content is complete even if
     *        the message is only partially stored
     */
    public MessageViewInfo extractMessageForView(Message message, Part contentPart, boolean isContentComplete) {
        // Only a stored message can be judged incomplete; any other Message type, or content the
        // caller confirms complete, goes on to extraction even without a stored body.
        boolean incomplete = !isContentComplete && message instanceof LocalMessage && ((LocalMessage) message).isBodyMissing();
        if (incomplete) {
            return MessageViewInfo.createWithErrorState(message, true);
        }
        // A contentPart replaces the message for body and attachment search, but the subject and
        // attachment URIs still come from the message itself.
        Part root = contentPart != null ? contentPart : message;

        String html = null;
        Part htmlPart = MimeUtility.findFirstPartByMimeType(root, "text/html");
        if (htmlPart != null) {
            html = MessageExtractor.getTextFromPart(htmlPart);
        }
        // Runs when there is no text/html part or its text can't be read; html stays null only
        // when neither part yields text.
        if (html == null) {
            Part textPart = MimeUtility.findFirstPartByMimeType(root, "text/plain");
            if (textPart != null) {
                String text = MessageExtractor.getTextFromPart(textPart);
                if (text != null) {
                    html = HtmlConverter.textToHtml(text);
                }
            }
        }

        List<AttachmentViewInfo> attachments = new ArrayList<>();
        Map<String, Uri> contentIds = new HashMap<>();
        List<Part> parts = MessageExtractor.collectAttachments(root);
        for (int index = 0; index < parts.size(); index++) {
            Part part = parts.get(index);
            // The position in the collected list is the URI's attachment index, e.g. the third
            // attachment gets index 2.
            Uri uri = attachmentUri(message, index);
            String contentId = part.getContentId();
            // Inline only when the chosen HTML refers to the part, e.g. Content-ID abc with html
            // containing cid:abc; with no HTML or no Content-ID it is listed as a normal
            // attachment.
            boolean inline = contentId != null && html != null && html.contains("cid:" + contentId);
            // Non-stored messages give a null URI, so their Content-IDs never reach the resolver.
            if (contentId != null && uri != null) {
                contentIds.put(contentId, uri);
            }
            attachments.add(new AttachmentViewInfo(part.getMimeType(), displayName(part, index), size(part), uri, inline,
                    part));
        }
        return new MessageViewInfo(message, false, root, message.getSubject(), html, new AttachmentResolver(contentIds),
                null, attachments, Collections.<AttachmentViewInfo>emptyList());
    }

    /**
     * Returns null for anything but a LocalMessage, since the URI needs the account UUID and
     * database row id.
     */
    private Uri attachmentUri(Message message, int index) {
        if (!(message instanceof LocalMessage)) {
            return null;
        }
        LocalMessage localMessage = (LocalMessage) message;
        return EmailProvider.getAttachmentUri(localMessage.getAccount().getUuid(), localMessage.getDatabaseId(), index);
    }

    /**
     * Prefers the disposition filename, then the content-type name; otherwise uses position and
     * subtype, e.g. image/png at index 0 becomes attachment1.png.
     */
    private static String displayName(Part part, int index) {
        String name = MimeUtility.getHeaderParameter(part.getDisposition(), "filename");
        if (name == null) {
            name = MimeUtility.getHeaderParameter(part.getContentType(), "name");
        }
        if (name != null) {
            return MimeUtility.unfoldAndDecode(name);
        }
        String extension = part.getMimeType().substring(part.getMimeType().indexOf('/') + 1);
        return "attachment" + (index + 1) + "." + extension;
    }

    /**
     * A numeric size parameter wins; otherwise base64 in-memory bodies are scaled by 3/4, e.g. 400
     * encoded bytes report 300, and other bodies give UNKNOWN_SIZE.
     */
    private static long size(Part part) {
        String sizeParameter = MimeUtility.getHeaderParameter(part.getDisposition(), "size");
        if (sizeParameter != null) {
            try {
                return Long.parseLong(sizeParameter);
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        Body body = part.getBody();
        if (body instanceof BinaryMemoryBody) {
            long encodedSize = ((BinaryMemoryBody) body).getSize();
            return MimeUtility.ENCODING_BASE64.equalsIgnoreCase(body.getEncoding()) ? encodedSize * 3 / 4 : encodedSize;
        }
        return AttachmentViewInfo.UNKNOWN_SIZE;
    }
}
