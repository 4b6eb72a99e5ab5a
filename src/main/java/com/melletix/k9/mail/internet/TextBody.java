/*
 * Holds composed text and writes it as UTF-8 bytes through a Jakarta Mail encoder for the selected
 * transfer encoding, quoted-printable by default. A wrapper stream lets the encoder be closed
 * without closing the caller's stream.
 */
package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.melletix.k9.mail.Body;

/**
 * Text content written as UTF-8 in the chosen transfer encoding (quoted-printable unless set
 * otherwise).
 */
public class TextBody implements Body {
    private final String text;
    private String encoding = MimeUtility.ENCODING_QUOTED_PRINTABLE;
    /** Length of the text the user composed, for quoting and drafts. */
    private Integer composedMessageLength;
    /** Offset of the composed text within the body. */
    private Integer composedMessageOffset;

    public TextBody(String text) {
        // A null text becomes "", so writeTo and getRawText never see null.
        this.text = text != null ? text : "";
    }

    public String getRawText() {
        return text;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            // An encoding name Jakarta Mail does not support surfaces from this call as an
            // IOException wrapping the MessagingException.
            OutputStream encoder = javax.mail.internet.MimeUtility.encode(new NonClosingOutputStream(out), encoding);
            encoder.write(bytes);
            encoder.flush();
            // Closing the encoder emits any pending base64 or quoted-printable output; the wrapper
            // turns that close into a flush, so the caller's stream stays open.
            encoder.close();
        } catch (javax.mail.MessagingException e) {
            throw new IOException(e);
        }
    }

    public void setComposedMessageLength(Integer composedMessageLength) {
        this.composedMessageLength = composedMessageLength;
    }

    public void setComposedMessageOffset(Integer composedMessageOffset) {
        this.composedMessageOffset = composedMessageOffset;
    }

    private static final class NonClosingOutputStream extends java.io.FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passing the whole range on in one call avoids FilterOutputStream's default of
            // writing one byte at a time.
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Only flushes. The target stream belongs to the caller and must stay open for the
            // rest of the message.
            flush();
        }
    }
}
