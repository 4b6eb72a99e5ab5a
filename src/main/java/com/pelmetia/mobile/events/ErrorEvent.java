/*
 * A MessageEvent whose message is taken from the constructor argument.
 */
package com.pelmetia.mobile.events;

public class ErrorEvent extends MessageEvent {

    public ErrorEvent(String message) {
        setMessage(message);
    }
}
