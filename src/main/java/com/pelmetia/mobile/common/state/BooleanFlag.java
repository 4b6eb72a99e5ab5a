/*
 * Holds one boolean that callers can share by reference, so a change made through setEnabled is
 * seen by every holder; instances come only from of, since the constructor is private.
 */
package com.pelmetia.mobile.common.state;

/**
 * A mutable container for a boolean flag.
 */
public class BooleanFlag {
    private boolean enabled;

    public static BooleanFlag of(boolean enabled) {
        BooleanFlag booleanFlag = new BooleanFlag();
        booleanFlag.setEnabled(enabled);
        return booleanFlag;
    }

    private BooleanFlag() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
