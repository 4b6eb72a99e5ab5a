/*
 * Supplies the current time through now(); SYSTEM reads the device clock in milliseconds.
 */
package com.melletix.k9;

/**
 * Source of the current time for the timestamps the app writes; SYSTEM is the device clock.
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
