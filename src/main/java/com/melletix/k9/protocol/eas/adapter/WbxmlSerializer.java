/*
 * Builds a WBXML document in memory: callers nest start and end calls, add text or data elements,
 * check balance with done, then take the bytes with toByteArray. start only records the tag.
 * writePending emits it once the next call shows whether content follows, adding the content bit
 * when it does and a page switch when the page changes.
 */
package com.melletix.k9.protocol.eas.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an ActiveSync WBXML document (version 1.3, UTF-8, empty string table). A start tag is
 * held back until it is known whether the element has content.
 */
public class WbxmlSerializer {
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int CONTENT = 0x40;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * -1 when no start tag is waiting to be written.
     */
    private int pendingTag = -1;
    private int codePage = 0;
    private int depth = 0;

    public WbxmlSerializer() {
        // Written once, before any tag, in WBXML header order: version, public identifier, charset
        // and string table length.
        out.write(0x03);
        out.write(0x01);
        out.write(0x6A);
        out.write(0x00);
    }

    public WbxmlSerializer start(int tag) throws IOException {
        writePending(true);
        pendingTag = tag;
        depth++;
        return this;
    }

    public WbxmlSerializer end() throws IOException {
        if (depth == 0) {
            throw new IOException("end() without start()");
        }
        if (pendingTag >= 0) {
            // An element ended while still pending is written without the content bit and needs no
            // END byte; for example, start(SYNC).end() writes only 0x05.
            writePending(false);
        } else {
            out.write(END);
        }
        depth--;
        return this;
    }

    public WbxmlSerializer data(int tag, String value) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("No value for tag " + tag);
        }
        return start(tag).text(value).end();
    }

    public WbxmlSerializer text(String value) throws IOException {
        writePending(true);
        out.write(STR_I);
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        return this;
    }

    public void done() throws IOException {
        if (depth != 0) {
            throw new IOException("Unbalanced WBXML document");
        }
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writePending(boolean hasContent) {
        if (pendingTag < 0) {
            return;
        }
        int page = pendingTag >>> 6;
        if (page != codePage) {
            out.write(SWITCH_PAGE);
            out.write(page);
            codePage = page;
        }
        int token = pendingTag & 0x3F;
        // Example: PROVISION 0x385 with content, written while the current page is 0, gives 0x00
        // 0x0E and then 0x45.
        out.write(hasContent ? token | CONTENT : token);
        pendingTag = -1;
    }
}
