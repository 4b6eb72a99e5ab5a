/*
 * Buffers exceptions reported before a real crash reporter exists, keeping each with its optional
 * message in a synchronized list. replayTo later sends them, in arrival order, to another
 * reporter. initialize and setUserIdentifier are ignored.
 */
package com.pelmetia.mobile.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PendingCrashReporter extends CrashReporter {
    private final List<PendingCrash> pendingCrashes = Collections.synchronizedList(new ArrayList<>());

    @Override public void initialize(String identifier) {}
    @Override public void setUserIdentifier(String identifier) {}
    @Override public void logException(Exception exception) {
        pendingCrashes.add(PendingCrash.of(exception));
    }
    @Override public void logException(String stackTrace, Exception exception) {
        pendingCrashes.add(PendingCrash.of(stackTrace, exception));
    }

    public void replayTo(CrashReporter instance) {
        // Iterating a synchronizedList needs a manual lock on the list. Holding that lock also
        // makes concurrent logException calls wait until the replay ends.
        synchronized (pendingCrashes) {
            for (PendingCrash crash : pendingCrashes) {
                // A null message marks an entry from the one-argument overload, so it replays
                // through that overload.
                if (crash.message == null) {
                    instance.logException(crash.exception);
                } else {
                    instance.logException(crash.message, crash.exception);
                }
            }
        }
    }

    /**
     * Immutable record of one buffered report.
     */
    static class PendingCrash {
        public final String message;
        public final Exception exception;

        public static PendingCrash of(Exception exception) {
            return new PendingCrash(null, exception);
        }

        public static PendingCrash of(String message, Exception exception) {
            return new PendingCrash(message, exception);
        }

        private PendingCrash(String message, Exception exception) {
            this.message = message;
            this.exception = exception;
        }
    }
}
