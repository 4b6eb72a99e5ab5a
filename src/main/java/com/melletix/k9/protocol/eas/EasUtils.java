/*
 * Offers one static helper that turns an int into its decimal string.
 */
package com.melletix.k9.protocol.eas;

public final class EasUtils {
    private EasUtils() {
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }
}
