/*
 * Provides typed reads on top of a store that holds only strings. Booleans and ints are kept as
 * text and parsed on the way out, falling back to the caller's default.
 */
package com.melletix.k9.preferences;

import java.util.Map;

/**
 * The settings storage: string keys and values that survive restarts. The app provides the
 * implementation (bound in its preferences module); the core keeps account settings and
 * global settings in it under the keys "accountUuids", "&lt;uuid&gt;.&lt;name&gt;" and plain
 * global names.
 */
public interface Preferences {

    /** The stored value, or defValue when the key is absent. */
    String getString(String key, String defValue);

    /** A snapshot of every stored key and value. */
    Map<String, String> getAll();

    /** An editor whose changes become visible on {@link StorageEditor#commit()}. */
    StorageEditor edit();

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored text
     * reads as false, not as defValue.
     */
    default boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    default int getInt(String key, int defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            // A stored value that is not a decimal int, such as "12a" or a number beyond the int
            // range, yields defValue instead of an exception.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
