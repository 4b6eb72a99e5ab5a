/*
 * Reads ActiveSync WBXML byte by byte and presents it as a stream of element starts, ends and
 * text. The constructor consumes the header. nextToken decodes one token and keeps page, depth,
 * tag and empty up to date. nextTag, getValue and skipTag compare depth to tell when the element
 * they work on has closed. A subclass must consume each element nextTag returns before asking for
 * the next, because all of them share this single position in the stream.
 */
package com.melletix.k9.protocol.eas.adapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Pull parser for ActiveSync WBXML. Subclasses walk the document with {@link #nextTag(int)},
 * {@link #getValue()} and {@link #skipTag()}.
 */
public abstract class Parser {
    /**
     * The response had no bytes at all.
     */
    public static class EmptyStreamException extends IOException {
        public EmptyStreamException() {
            super("Empty WBXML stream");
        }
    }

    protected static final int END_DOCUMENT = -1;
    protected static final int END = -2;

    private static final int TOKEN_START = 0;
    private static final int TOKEN_END = 1;
    private static final int TOKEN_TEXT = 2;
    private static final int TOKEN_EOF = 3;

    private final InputStream in;
    private int page = 0;
    /**
     * Count of open elements that have content; empty elements never change it.
     */
    private int depth = 0;
    /** Tag of the current element; valid after nextTag returned it. */
    protected int tag;
    /** True when the current element has no content (no end token follows it). */
    private boolean empty;
    private String text;

    protected Parser(InputStream in) throws IOException {
        this.in = new BufferedInputStream(in);
        // An input without even a version byte becomes EmptyStreamException, so callers can tell
        // an empty body from a broken one.
        int version = this.in.read();
        if (version == -1) {
            throw new EmptyStreamException();
        }
        // Two further header integers are read and ignored. The string table is then skipped byte
        // by byte, since only inline and opaque strings are read.
        readInt();
        readInt();
        int stringTableLength = readInt();
        for (int i = 0; i < stringTableLength; i++) {
            readByte();
        }
    }

    /**
     * Returns the tag of the next element inside the element {@code endingTag} (0 for the document),
     * END when that element closes, or END_DOCUMENT at the end of the stream. Each element returned
     * must be consumed (getValue, skipTag or a nested nextTag loop) before the next call.
     */
    protected int nextTag(int endingTag) throws IOException {
        // An empty element has no end token, so asking for its children must end at once. For
        // example, an empty Changes element makes parseChanges see END on its first call.
        if (empty && endingTag == tag) {
            // The element just returned has no content, so it ends right away.
            empty = false;
            return END;
        }
        int callDepth = depth;
        while (true) {
            int token = nextToken();
            if (token == TOKEN_EOF) {
                return END_DOCUMENT;
            } else if (token == TOKEN_START) {
                return tag;
            } else if (token == TOKEN_END && depth < callDepth) {
                return END;
            }
        }
    }

    /**
     * Text of the current element, "" for an empty element. Consumes the element's end.
     */
    protected String getValue() throws IOException {
        if (empty) {
            return "";
        }
        StringBuilder value = new StringBuilder();
        int startDepth = depth;
        while (true) {
            int token = nextToken();
            if (token == TOKEN_TEXT) {
                // Several text tokens join into one value, and text of nested elements is appended
                // too.
                value.append(text);
            } else if (token == TOKEN_EOF) {
                throw new EOFException("Unexpected end of WBXML stream");
            } else if (token == TOKEN_END && depth < startDepth) {
                return value.toString();
            }
        }
    }

    protected int getValueInt() throws IOException {
        // An empty element gives "" and fails here as not a number.
        String value = getValue().trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: " + value);
        }
    }

    /**
     * Skips the current element with everything inside it.
     */
    protected void skipTag() throws IOException {
        if (empty) {
            return;
        }
        int startDepth = depth;
        while (true) {
            int token = nextToken();
            if (token == TOKEN_EOF) {
                throw new EOFException("Unexpected end of WBXML stream");
            } else if (token == TOKEN_END && depth < startDepth) {
                return;
            }
        }
    }

    private int nextToken() throws IOException {
        while (true) {
            int b = in.read();
            switch (b) {
                case -1:
                    return TOKEN_EOF;
                case 0x00:
                    // Code-page switch. The page number moves to bits 6 and up so it can be ORed
                    // with the tag id; for example, page 1 and tag byte 0x45 give 64 | 5 = 69.
                    page = readByte() << 6;
                    break;
                case 0x01:
                    // Depth drops before the return, so the callers' depth comparisons already see
                    // the element as closed.
                    depth--;
                    return TOKEN_END;
                case 0x03:
                    text = readInlineString();
                    return TOKEN_TEXT;
                case 0xC3:
                    text = readOpaque();
                    return TOKEN_TEXT;
                default:
                    if ((b & 0x80) != 0) {
                        throw new IOException("WBXML attributes are not supported");
                    }
                    tag = page | (b & 0x3F);
                    // Bit 0x40 marks content; without it the element ends right away and depth
                    // stays unchanged.
                    empty = (b & 0x40) == 0;
                    if (!empty) {
                        depth++;
                    }
                    return TOKEN_START;
            }
        }
    }

    private String readInlineString() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // An inline string ends at a zero byte, which is not part of the text.
        while ((b = readByte()) != 0) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private String readOpaque() throws IOException {
        // Opaque data carries its length first and is decoded as UTF-8.
        int length = readInt();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) readByte();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("Unexpected end of WBXML stream");
        }
        return b;
    }

    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            // Seven bits per byte, most significant first, for as long as the top bit is set; for
            // example, 0x81 0x05 gives 1 << 7 | 5 = 133.
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }
}
