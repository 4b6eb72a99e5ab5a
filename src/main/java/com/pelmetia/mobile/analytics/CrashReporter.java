/*
 * Holds the process-wide crash reporter. Until setInstance runs, getInstance hands out one shared
 * PendingCrashReporter that records exceptions. setInstance then replays those records into the
 * new reporter. Both static fields are read and written under the class lock.
 */
package com.pelmetia.mobile.analytics;

public abstract class CrashReporter {
    private static CrashReporter instance;
    private static PendingCrashReporter pendingReporter;

    public abstract void initialize(String identifier);

    public abstract void setUserIdentifier(String identifier);

    public abstract void logException(Exception exception);

    public abstract void logException(String stackTrace, Exception exception);

    public static synchronized CrashReporter getInstance() {
        return instance == null ? getPendingReporter() : instance;
    }

    /**
     * The swap and the detach of the buffer happen under the lock. The replay runs outside it, so
     * getInstance callers are not held while the new reporter handles each record.
     */
    public static void setInstance(CrashReporter instance) {
        final PendingCrashReporter pendingReporter;
        synchronized (CrashReporter.class) {
            CrashReporter.instance = instance;
            pendingReporter = CrashReporter.pendingReporter;
            CrashReporter.pendingReporter = null;
        }

        flushPending(instance, pendingReporter);
    }

    /**
     * Does nothing when no pending reporter was ever handed out.
     */
    private static void flushPending(CrashReporter instance, PendingCrashReporter pendingCrashes) {
        if (pendingCrashes != null) {
            pendingCrashes.replayTo(instance);
            clearPending();
        }
    }

    /**
     * Creates the buffer on first use, so every early caller writes into the same one.
     */
    private synchronized static PendingCrashReporter getPendingReporter() {
        if (pendingReporter == null) {
            pendingReporter = new PendingCrashReporter();
        }
        return pendingReporter;
    }

    private synchronized static void clearPending() {
        pendingReporter = null;
    }
}
