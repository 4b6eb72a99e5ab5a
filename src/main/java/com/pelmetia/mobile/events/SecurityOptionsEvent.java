/*
 * Holds security options that may be set later: the no-argument constructor leaves them null until
 * setOptions is called, and the other constructor goes through setOptions.
 */
package com.pelmetia.mobile.events;

import com.pelmetia.mobile.api.dto.SecurityOptions;

public class SecurityOptionsEvent {

    private SecurityOptions options;

    public SecurityOptionsEvent() {
    }

    public SecurityOptionsEvent(SecurityOptions options) {
        this.setOptions(options);
    }

    public SecurityOptions getOptions() {
        return options;
    }

    public void setOptions(SecurityOptions options) {
        this.options = options;
    }
}
