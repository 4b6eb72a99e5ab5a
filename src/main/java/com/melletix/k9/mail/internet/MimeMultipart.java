/*
 * Writes a multipart body in wire form: an optional preamble, each child part between boundary
 * delimiter lines, and a closing delimiter.
 */
package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

/**
 * A MIME multipart body with its boundary.
 */
public class MimeMultipart extends Multipart {
    private final String mimeType;
    private final String boundary;
    private byte[] preamble;

    public MimeMultipart(String mimeType, String boundary) {
        // The type is stored in lower case, and mimeType must be non-null.
        this.mimeType = mimeType.toLowerCase(Locale.US);
        this.boundary = boundary;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getBoundary() {
        return boundary;
    }

    public void setPreamble(byte[] preamble) {
        this.preamble = preamble;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // The preamble is written before the first delimiter and followed by CRLF, so the
        // delimiter starts on its own line.
        if (preamble != null) {
            out.write(preamble);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        if (getCount() == 0) {
            // A multipart with no parts still gets one opening delimiter and an empty part before
            // the closing line.
            out.write(("--" + boundary + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        for (BodyPart part : getBodyParts()) {
            // With boundary "b" and two parts, the output is
            // "--b\r\n<part1>\r\n--b\r\n<part2>\r\n--b--\r\n".
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.writeTo(out);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
