/*
 * Single-instance enum, so every post of this event is the same object.
 */
package com.pelmetia.mobile.events;

public enum SecurityLockEvent {
    INSTANCE;
}
