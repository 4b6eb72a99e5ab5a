package com.pelmetia.mobile.events;

/**
 * Immutable: name and enabled are fixed at construction.
 */
public class FlagEvent {
    public final String name;
    public final boolean enabled;

    public FlagEvent(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
