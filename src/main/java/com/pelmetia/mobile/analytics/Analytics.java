/*
 * Abstract analytics sink with one process-wide instance slot. Callers install an implementation
 * with setInstance and fetch it with getInstance, which throws IllegalStateException until one is
 * set. Subclasses receive the user id, API key refreshes, activity lifecycle callbacks, tracked
 * events and error reports.
 */
package com.pelmetia.mobile.analytics;

import android.app.Activity;

import com.pelmetia.mobile.analytics.events.AnalyticsEvent;

public abstract class Analytics {
    private static Analytics instance;

    public abstract void initialize(String identifier);

    public abstract void setUserId(String identifier);

    public abstract void updateApiKey();

    public abstract void onActivityCreated(Activity activity);

    public abstract void onActivityStarted(Activity activity);

    public abstract void onActivityResumed(Activity activity);

    public abstract void onActivityPaused(Activity activity);

    public abstract void onActivityStopped(Activity activity);

    public abstract void track(AnalyticsEvent event);

    public abstract void logError(String functionName, Throwable t);

    public abstract void logErrorAndFlush(String functionName, Throwable t);

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Analytics.getInstance() called before an instance was set");
        }
        return instance;
    }

    /**
     * Replaces any earlier instance; passing null makes getInstance throw again.
     */
    public static synchronized void setInstance(Analytics instance) {
        Analytics.instance = instance;
    }
}
