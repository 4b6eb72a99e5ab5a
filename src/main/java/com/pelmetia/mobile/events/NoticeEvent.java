/*
 * A MessageEvent that takes its message from the constructor argument.
 */
package com.pelmetia.mobile.events;

public class NoticeEvent extends MessageEvent {

    public NoticeEvent(String message) {
        setMessage(message);
    }
}
