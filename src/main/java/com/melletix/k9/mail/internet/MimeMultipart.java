package com.melletix.k9.mail.internet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

/**
 * A MIME multipart body with its boundary.
 */
public class MimeMultipart extends Multipart {
    private String mimeType;
    private final String boundary;
    private byte[] preamble;
    private byte[] epilogue;

    public MimeMultipart(String mimeType, String boundary) {
        this.mimeType = mimeType.toLowerCase(Locale.US);
        this.boundary = boundary;
    }

    public static MimeMultipart newInstance() {
        return new MimeMultipart("multipart/mixed", generateBoundary());
    }

    public static String generateBoundary() {
        return "----" + UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public void setSubType(String subType) {
        this.mimeType = "multipart/" + subType;
    }

    @Override
    public String getBoundary() {
        return boundary;
    }

    public void setPreamble(byte[] preamble) {
        this.preamble = preamble;
    }

    public void setEpilogue(byte[] epilogue) {
        this.epilogue = epilogue;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTo(out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new MessagingException("Unable to write multipart", e);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (preamble != null) {
            out.write(preamble);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        if (getCount() == 0) {
            out.write(("--" + boundary + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        for (BodyPart part : getBodyParts()) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.writeTo(out);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        if (epilogue != null) {
            out.write(epilogue);
        }
    }
}
