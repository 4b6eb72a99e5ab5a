/*
 * Analytics implementation that drops every call.
 */
package com.pelmetia.mobile.analytics;

import android.app.Activity;

import com.pelmetia.mobile.analytics.events.AnalyticsEvent;

public class NoOpAnalytics extends Analytics {
    @Override public void initialize(String identifier) {}
    @Override public void setUserId(String identifier) {}
    @Override public void updateApiKey() {}
    @Override public void onActivityCreated(Activity activity) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    /**
     * event.build() is still called and its result thrown away, so building the event's properties
     * runs even with no sink behind it.
     */
    @Override public void track(AnalyticsEvent event) {
        //noinspection unused
        EventProperties properties = event.build();
    }
    @Override public void logError(String functionName, Throwable t) {}
    @Override public void logErrorAndFlush(String functionName, Throwable t) {}
}
