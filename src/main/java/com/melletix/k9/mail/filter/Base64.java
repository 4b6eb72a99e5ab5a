/*
 * Converts between text and base64 using UTF-8 for the bytes; both directions pass null through
 * unchanged.
 */
package com.melletix.k9.mail.filter;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text to base64 and back.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP yields a single line with no line breaks, whatever the input length.
        return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes base64 text; whitespace and line breaks anywhere in it (armored blocks, a leading
     * space) are ignored.
     */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // Removing every whitespace character first means a wrapped block like "SGVs\r\nbG8="
        // decodes as "SGVsbG8="; malformed base64 still makes the Android decoder throw
        // IllegalArgumentException.
        String cleaned = encoded.replaceAll("\\s", "");
        return new String(android.util.Base64.decode(cleaned, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
