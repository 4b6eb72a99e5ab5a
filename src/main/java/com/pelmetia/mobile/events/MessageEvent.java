/*
 * Base for events with a settable message; subclasses also inherit a protected cancelled flag that
 * starts false.
 */
package com.pelmetia.mobile.events;

public class MessageEvent {
    protected String message;
    protected boolean cancelled = false;

    public MessageEvent() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
