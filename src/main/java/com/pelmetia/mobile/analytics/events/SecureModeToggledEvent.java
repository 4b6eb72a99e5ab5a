/*
 * Event for secure mode being switched, written as type new or forward_or_reply and state on or
 * off. The constructor turns both enums into strings at once, so a null argument throws
 * NullPointerException there rather than in populate.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public final class SecureModeToggledEvent extends AnalyticsEvent {
    private final String type;
    private final String state;

    public enum SecureModeToggledEventType {
        NEW("new"),
        FORWARD_OR_REPLY("forward_or_reply");

        /**
         * Private, yet the enclosing class reads it, since nested members share access.
         */
        private final String stringRepresentation;

        SecureModeToggledEventType(String stringRep) {
            this.stringRepresentation = stringRep;
        }
    }

    public enum SecureModeToggledEventState {
        ON("on"),
        OFF("off");

        private final String stringRepresentation;

        SecureModeToggledEventState(String stringRep) {
            this.stringRepresentation = stringRep;
        }
    }

    public SecureModeToggledEvent(SecureModeToggledEventType type, SecureModeToggledEventState state) {
        super("Secure Mode Toggled", "1.0.0");
        this.type = type.stringRepresentation;
        this.state = state.stringRepresentation;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("type", type);
        properties.putProperty("state", state);
    }
}
