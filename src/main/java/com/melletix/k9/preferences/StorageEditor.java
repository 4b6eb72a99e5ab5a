/*
 * Queues string writes and removals until commit. The typed putters store decimal text or
 * "true"/"false", which Preferences.getBoolean and getInt parse back.
 */
package com.melletix.k9.preferences;

/**
 * Batched changes to the settings storage.
 */
public interface StorageEditor {

    /** A null value removes the key. */
    StorageEditor putString(String key, String value);

    StorageEditor remove(String key);

    /** Writes all changes at once; false if they could not be stored. */
    boolean commit();

    default StorageEditor putBoolean(String key, boolean value) {
        return putString(key, Boolean.toString(value));
    }

    default StorageEditor putInt(String key, int value) {
        return putString(key, Integer.toString(value));
    }

    default StorageEditor putLong(String key, long value) {
        return putString(key, Long.toString(value));
    }
}
