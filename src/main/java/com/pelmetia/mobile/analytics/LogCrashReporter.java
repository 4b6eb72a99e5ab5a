/*
 * Crash reporter that only writes exceptions to the Android log under the tag CrashAnalytics. The
 * one-argument form logs an empty message, and setup calls do nothing.
 */
package com.pelmetia.mobile.analytics;

import android.util.Log;

public class LogCrashReporter extends CrashReporter {
    @Override public void initialize(String identifier) {}
    @Override public void setUserIdentifier(String identifier) {}
    @Override public void logException(Exception exception) {
        Log.e("CrashAnalytics", "", exception);
    }
    @Override public void logException(String stackTrace, Exception exception) {
        Log.e("CrashAnalytics", stackTrace, exception);
    }
}
