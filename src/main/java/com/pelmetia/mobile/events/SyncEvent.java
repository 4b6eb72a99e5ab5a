/*
 * Carries no fields; only its type carries meaning to receivers.
 */
package com.pelmetia.mobile.events;

public class SyncEvent {
    public SyncEvent() {}
}
