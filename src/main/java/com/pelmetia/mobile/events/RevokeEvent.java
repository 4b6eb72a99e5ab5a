/*
 * Wraps a revoke request response, stored as given and returned unchanged by getResponse; there is
 * no setter.
 */
package com.pelmetia.mobile.events;

import com.pelmetia.mobile.api.dto.RevokeRequestResponse;

public class RevokeEvent {
    private RevokeRequestResponse response;

    public RevokeEvent(RevokeRequestResponse response) {
        this.response = response;
    }

    public RevokeRequestResponse getResponse() {
        return response;
    }
}
