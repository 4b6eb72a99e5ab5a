/*
 * Sets a body on a part and rewrites the content headers so they describe that body. Which headers
 * change depends on whether the body is a multipart, a TextBody or another leaf.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

/**
 * Sets a body on a part together with the matching content headers.
 */
public final class MimeMessageHelper {
    private MimeMessageHelper() {
    }

    public static void setBody(Part part, Body body) throws MessagingException {
        // The body is set first, so the headers written next describe the body that is now in
        // place.
        part.setBody(body);

        if (part instanceof Message) {
            // Only top-level messages get MIME-Version; body parts do not carry it.
            part.setHeader("MIME-Version", "1.0");
        }

        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE,
                    multipart.getMimeType() + "; boundary=\"" + multipart.getBoundary() + "\"");
            // A multipart carries no transfer encoding header of its own, because each child
            // declares its own.
            part.removeHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
        } else if (body instanceof TextBody) {
            // An existing type is kept but its parameters are not, so "text/html;
            // charset=iso-8859-1" becomes "text/html; charset=utf-8"; with no Content-Type the
            // result is "text/plain; charset=utf-8".
            String mimeType = part.getHeader(MimeHeader.HEADER_CONTENT_TYPE).length > 0
                    ? part.getMimeType() : "text/plain";
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, mimeType + "; charset=utf-8");
            part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, body.getEncoding());
        } else if (body != null && body.getEncoding() != null) {
            part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, body.getEncoding());
        }
    }
}
