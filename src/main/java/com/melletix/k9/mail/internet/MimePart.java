/*
 * Supplies default Part behaviour for any class that can hand over a MimeHeader. Header access,
 * content-type parsing and serialization are all derived from that one header store plus getBody.
 */
package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;

/**
 * The {@link Part} behaviour shared by messages and body parts whose headers live in a
 * {@link MimeHeader}.
 */
public interface MimePart extends Part {
    MimeHeader getMimeHeader();

    @Override
    default void addHeader(String name, String value) {
        getMimeHeader().addHeader(name, value);
    }

    @Override
    default void setHeader(String name, String value) {
        getMimeHeader().setHeader(name, value);
    }

    @Override
    default void removeHeader(String name) {
        getMimeHeader().removeHeader(name);
    }

    @Override
    default String[] getHeader(String name) {
        return getMimeHeader().getHeader(name);
    }

    @Override
    default String getContentType() {
        String contentType = getMimeHeader().getValue(MimeHeader.HEADER_CONTENT_TYPE);
        // A missing Content-Type is treated as "text/plain", the MIME default, so getMimeType and
        // isMimeType never see null.
        return contentType == null ? "text/plain" : MimeUtility.unfold(contentType);
    }

    @Override
    default String getMimeType() {
        return MimeUtility.getMimeTypeFromContentType(getContentType());
    }

    @Override
    default boolean isMimeType(String mimeType) {
        return MimeUtility.isSameMimeType(getMimeType(), mimeType);
    }

    @Override
    default String getDisposition() {
        // This is null when there is no Content-Disposition header, because unfold passes null
        // through.
        return MimeUtility.unfold(getMimeHeader().getValue(MimeHeader.HEADER_CONTENT_DISPOSITION));
    }

    @Override
    default String getContentId() {
        String contentId = getMimeHeader().getValue(MimeHeader.HEADER_CONTENT_ID);
        if (contentId == null) {
            return null;
        }
        contentId = contentId.trim();
        // Angle brackets are removed only when both are present, so " <abc@host> " becomes
        // "abc@host" while "<abc" stays as it is after trimming.
        if (contentId.startsWith("<") && contentId.endsWith(">")) {
            contentId = contentId.substring(1, contentId.length() - 1);
        }
        return contentId;
    }

    @Override
    default void writeTo(OutputStream out) throws IOException, MessagingException {
        getMimeHeader().writeTo(out);
        // The blank line separates the header block from the body; without it, the first body line
        // would be read as a header.
        out.write('\r');
        out.write('\n');
        Body body = getBody();
        // A part with no body is still written, as headers followed by the blank line.
        if (body != null) {
            body.writeTo(out);
        }
    }
}
