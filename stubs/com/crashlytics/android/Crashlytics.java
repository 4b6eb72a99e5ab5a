/*
 * Small stand-in for the unserved Crashlytics SDK: a Fabric kit whose reports (logged lines and
 * non-fatal exceptions, tagged with the user identifier) go to logcat only; nothing is sent
 * anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The kit registered with Fabric.with; fails clearly when Fabric was not set up with it. */
    public static Crashlytics getInstance() {
        Crashlytics instance = Fabric.getKit(Crashlytics.class);
        if (instance == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) first");
        }
        return instance;
    }

    /** Records a non-fatal exception. */
    public static void logException(Throwable throwable) {
        // Unlike the real SDK, which throws IllegalStateException from these static calls before
        // Fabric.with, this stub logs whether or not a kit is registered.
        Log.e(TAG, "Non-fatal exception" + userTag(), throwable);
    }

    /** Records one line of log with the next report. */
    public static void log(String message) {
        Log.i(TAG, message + userTag());
    }

    /** Tags a report with the user identifier set on the registered kit, if any. */
    private static String userTag() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        String user = kit != null ? kit.core.getUserIdentifier() : null;
        return user != null ? " [user " + user + "]" : "";
    }
}
