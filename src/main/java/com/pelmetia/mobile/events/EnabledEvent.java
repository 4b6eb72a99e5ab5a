/*
 * Holds one enabled flag; the constructor always overwrites its false default.
 */
package com.pelmetia.mobile.events;

public class EnabledEvent {
    private boolean enabled = false;

    public EnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
