/*
 * Sends exceptions to Crashlytics and also passes each one to Analytics.logError under the name
 * unspecified. After initialize, it is the default uncaught exception handler and hands each crash
 * on to the handler that was installed before it.
 */
package com.pelmetia.mobile.analytics;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsReporter extends CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Receives the mirrored exceptions and the uncaught-crash events.
     */
    private final Analytics analytics;
    private final Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashlyticsReporter(Context context, Analytics analytics) {
        this.context = context.getApplicationContext();
        this.analytics = analytics;
    }

    @Override
    public void initialize(String identifier) {
        // Fabric is set up first, since setUserIdentifier goes through Crashlytics.getInstance().
        Fabric.with(context, new Crashlytics());

        setUserIdentifier(identifier);

        // The previous handler is saved before this one replaces it, so uncaughtException can pass
        // every crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void setUserIdentifier(String identifier) {
        Crashlytics.getInstance().core.setUserIdentifier(identifier);
    }

    @Override
    public void logException(Exception exception) {
        Crashlytics.logException(exception);

        reportUnspecified(exception);
    }

    @Override
    public void logException(String stackTrace, Exception exception) {
        // The stack trace text goes into the Crashlytics log before the exception is recorded.
        Crashlytics.log(stackTrace);
        Crashlytics.logException(exception);

        reportUnspecified(exception);
    }

    /**
     * Both logException overloads end here, so every reported exception also reaches Analytics
     * under the function name unspecified.
     */
    private void reportUnspecified(Exception exception) {
        analytics.logError("unspecified", exception);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // Analytics failures are caught so that defaultHandler still receives the crash. A reporter
        // replaced by a later setup (usage data off, or set up again) only hands the crash on.
        if (getInstance() == this) {
            try {
                analytics.logErrorAndFlush("uncaughtException", t);
            } catch (Throwable error) {
                Log.e("UncaughtException", "Error while trying to raise client error event", error);
            }
        }

        defaultHandler.uncaughtException(thread, t);
    }
}
