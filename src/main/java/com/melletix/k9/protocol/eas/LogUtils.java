/*
 * Sends an error log line through Timber under the given tag, formatting args into format.
 */
package com.melletix.k9.protocol.eas;

import timber.log.Timber;

public final class LogUtils {
    private LogUtils() {
    }

    public static void e(String tag, String format, Object... args) {
        Timber.tag(tag).e(format, args);
    }
}
