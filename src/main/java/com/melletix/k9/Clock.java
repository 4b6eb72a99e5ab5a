package com.melletix.k9;

/**
 * Source of the current time, replaceable in tests.
 */
public interface Clock {
    Clock SYSTEM = new Clock() {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }
    };

    /** Milliseconds since the epoch. */
    long now();
}
