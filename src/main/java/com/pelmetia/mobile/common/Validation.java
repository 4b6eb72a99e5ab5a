/*
 * Static helpers for arguments and text. The null checks return their argument, so they fit inline
 * in an assignment or a call. normalize rewrites text to NFC, and sanitize removes control
 * characters after normalizing. The text helpers pass null through, while the checks throw on it.
 */
package com.pelmetia.mobile.common;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Static argument checks and clean-ups shared by the app's classes.
 */
public final class Validation {

    /**
     * Control characters (C0, DEL and C1), e.g. stray CR/LF or NUL from a server response.
     */
    private static final Pattern CONTROL_CHARACTERS = Pattern.compile("\\p{Cntrl}");

    private Validation() {
    }

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /**
     * Returns the value, or throws NullPointerException with the given message when it is null.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * Returns the value, or throws IllegalArgumentException when it is null. Only null is
     * rejected: empty strings are valid values.
     */
    public static <T> T validate(T value) {
        // Throws IllegalArgumentException, unlike checkNotNull's NullPointerException, for callers
        // that report bad input as an argument error.
        if (value == null) {
            throw new IllegalArgumentException("value == null");
        }
        return value;
    }

    /**
     * Returns the text in Unicode canonical composed form (NFC), so that the same characters always
     * have the same representation. Nothing else is changed (no trimming, no case change); null
     * gives null.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // NFC composes where it can: "e" followed by a combining acute accent becomes the single
        // character "é", so two spellings of the same name compare equal afterwards.
        return Normalizer.normalize(value, Normalizer.Form.NFC);
    }

    /**
     * Returns the text without control characters, in NFC form; null gives null.
     */
    public static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        // The pattern runs on the composed text. Matches are deleted and not replaced by spaces,
        // so "a\r\nb" and "a\tb" both become "ab".
        return CONTROL_CHARACTERS.matcher(normalize(value)).replaceAll("");
    }

    /**
     * Returns the same error object, so its runtime type is kept; an error is required, so null
     * throws NullPointerException.
     */
    public static <T extends Throwable> T sanitize(T error) {
        return checkNotNull(error, "error == null");
    }
}
