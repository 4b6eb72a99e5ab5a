/*
 * Carries no fields; the event type itself is the whole message.
 */
package com.pelmetia.mobile.events;

public class ConnectivityChangeEvent {
    public ConnectivityChangeEvent() {
    }
}
