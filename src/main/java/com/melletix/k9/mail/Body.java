/*
 * Interface for the content of a Part. Implementations supply writeTo and the encoding getter and
 * setter, and inherit a getInputStream that replays writeTo's output.
 */
package com.melletix.k9.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content of a {@link Part}. Leaf bodies hand out their bytes in the transfer encoding given by
 * {@link #getEncoding()}; {@link com.melletix.k9.mail.internet.MimeUtility#decodeBody(Body)} turns
 * them into the plain content.
 */
public interface Body {
    /** By default the bytes {@link #writeTo(OutputStream)} writes. */
    default InputStream getInputStream() throws MessagingException {
        try {
            // The whole body is buffered in memory before the stream is returned, so a large body
            // costs its full size in heap. Write failures surface as MessagingException.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTo(out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new MessagingException("Unable to write body", e);
        }
    }

    /** Content-Transfer-Encoding of the bytes of {@link #getInputStream()}; null for multiparts. */
    String getEncoding();

    void setEncoding(String encoding) throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
