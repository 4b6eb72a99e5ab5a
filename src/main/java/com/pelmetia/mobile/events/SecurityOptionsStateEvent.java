/*
 * Holds a SecurityOptionsViewState; the no-argument constructor keeps OWNER_ENABLED, while the
 * other constructor replaces it with its argument, null included.
 */
package com.pelmetia.mobile.events;

import com.pelmetia.mobile.messages.security_options.SecurityOptionsViewState;

public class SecurityOptionsStateEvent {
    private SecurityOptionsViewState state = SecurityOptionsViewState.OWNER_ENABLED;

    public SecurityOptionsStateEvent() {
    }

    public SecurityOptionsStateEvent(SecurityOptionsViewState state) {
        this.state = state;
    }

    public SecurityOptionsViewState getState() {
        return state;
    }
}
