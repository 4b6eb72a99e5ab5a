/*
 * Holds one locked flag set at construction; there is no setter.
 */
package com.pelmetia.mobile.events;

public class LockStateEvent {
    private boolean locked;

    public LockStateEvent(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
