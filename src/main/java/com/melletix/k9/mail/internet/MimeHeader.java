/*
 * Stores a MIME entity's header fields as an ordered list of name/value pairs. Repeated names are
 * allowed and lookups ignore case. On output, each field is written as one line, and non-ASCII
 * values are turned into RFC 2047 encoded words.
 */
package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered header fields of a MIME entity. Values are kept as they appear on the wire
 * (unfolded, possibly RFC 2047 encoded).
 */
public class MimeHeader {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_CONTENT_ID = "Content-ID";

    private static final class Field {
        final String name;
        final String value;

        Field(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<Field> fields = new ArrayList<>();

    public void clear() {
        fields.clear();
    }

    /** The first value of the header, null when absent. */
    public String getValue(String name) {
        // Returns the first matching field in list order, so a duplicated header such as two To
        // lines yields only the first.
        for (Field field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                return field.value;
            }
        }
        return null;
    }

    public void addHeader(String name, String value) {
        fields.add(new Field(name, value));
    }

    public void setHeader(String name, String value) {
        // A null name or value leaves the current fields unchanged instead of removing them.
        if (name == null || value == null) {
            return;
        }
        // Every field with this name is removed first and the new one is appended at the end, so
        // setting a header also moves it behind the others.
        removeHeader(name);
        addHeader(name, value);
    }

    public String[] getHeader(String name) {
        List<String> values = new ArrayList<>();
        for (Field field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                values.add(field.value);
            }
        }
        return values.toArray(new String[0]);
    }

    public void removeHeader(String name) {
        Iterator<Field> it = fields.iterator();
        while (it.hasNext()) {
            if (it.next().name.equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            // Each stored value is written on one line with no folding, and each field ends in
            // CRLF.
            sb.append(field.name).append(": ").append(encodeIfNeeded(field.value)).append("\r\n");
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String encodeIfNeeded(String value) {
        // Pure-ASCII values, including ones already holding encoded words, are written unchanged;
        // one character above 127 makes the whole value a UTF-8 encoded word.
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 127) {
                try {
                    return javax.mail.internet.MimeUtility.encodeText(value, "UTF-8", null);
                } catch (java.io.UnsupportedEncodingException e) {
                    return value;
                }
            }
        }
        return value;
    }
}
