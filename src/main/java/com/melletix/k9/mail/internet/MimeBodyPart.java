package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

/**
 * A body part of a MIME multipart.
 */
public class MimeBodyPart extends BodyPart {
    private final MimeHeader header = new MimeHeader();
    private Body body;

    public MimeBodyPart() {
    }

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        if (mimeType != null) {
            addHeader(MimeHeader.HEADER_CONTENT_TYPE, mimeType);
        }
        MimeMessageHelper.setBody(this, body);
    }

    public MimeHeader getMimeHeader() {
        return header;
    }

    @Override
    public void addHeader(String name, String value) {
        header.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        header.setHeader(name, value);
    }

    @Override
    public void removeHeader(String name) {
        header.removeHeader(name);
    }

    @Override
    public String[] getHeader(String name) {
        return header.getHeader(name);
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
        if (body instanceof Multipart) {
            ((Multipart) body).setParent(this);
        }
    }

    @Override
    public String getContentType() {
        String contentType = header.getValue(MimeHeader.HEADER_CONTENT_TYPE);
        return contentType == null ? "text/plain" : MimeUtility.unfold(contentType);
    }

    @Override
    public String getMimeType() {
        return MimeUtility.getMimeTypeFromContentType(getContentType());
    }

    @Override
    public boolean isMimeType(String mimeType) {
        return MimeUtility.isSameMimeType(getMimeType(), mimeType);
    }

    @Override
    public String getDisposition() {
        return MimeUtility.unfold(header.getValue(MimeHeader.HEADER_CONTENT_DISPOSITION));
    }

    @Override
    public String getContentId() {
        String contentId = header.getValue(MimeHeader.HEADER_CONTENT_ID);
        if (contentId == null) {
            return null;
        }
        contentId = contentId.trim();
        if (contentId.startsWith("<") && contentId.endsWith(">")) {
            contentId = contentId.substring(1, contentId.length() - 1);
        }
        return contentId;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        header.writeTo(out);
        out.write('\r');
        out.write('\n');
        if (body != null) {
            body.writeTo(out);
        }
    }
}
