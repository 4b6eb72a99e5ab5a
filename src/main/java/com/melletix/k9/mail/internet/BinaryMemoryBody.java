/*
 * Keeps a leaf body as the raw bytes it arrived with, along with their transfer encoding; readers
 * decode it later through MimeUtility.decodeBody.
 */
package com.melletix.k9.mail.internet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;

/**
 * Leaf body held in memory, in the transfer encoding it arrived in.
 */
public class BinaryMemoryBody implements Body {
    private final byte[] data;
    private String encoding;

    public BinaryMemoryBody(byte[] data, String encoding) {
        // The array is stored as given, so the caller must not change it afterwards.
        this.data = data;
        this.encoding = encoding;
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream over the same bytes, so the body can be read any number
        // of times.
        return new ByteArrayInputStream(data);
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        // The encoding may be set when none is known, or set again to the same value ignoring
        // case; any other change throws, because the stored bytes cannot be re-encoded.
        if (this.encoding != null && !this.encoding.equalsIgnoreCase(encoding)) {
            throw new MessagingException("Cannot re-encode a stored body");
        }
        this.encoding = encoding;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(data);
    }

    public long getSize() {
        return data.length;
    }
}
