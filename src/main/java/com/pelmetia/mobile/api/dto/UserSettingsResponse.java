/*
 * Extends user settings with error and pending markers for list-shaped responses. Inside this
 * class, List means the nested ArrayList subclass, not java.util.List.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserSettingsResponse extends UserSettings {
    ErrorResponse error;
    PendingResponse pending;

    /**
     * Wraps the input in a one-element list. A PendingResponse or ErrorResponse sets the matching
     * field, and any other input yields an element with neither field set.
     */
    public static List createResponseList(Object input) {
        final List ul = new UserSettingsResponse.List();

        UserSettingsResponse u = new UserSettingsResponse();
        if (input instanceof PendingResponse) {
            u.setPending((PendingResponse) input);

        } else if (input instanceof ErrorResponse) {
            u.setError((ErrorResponse) input);
        }
        ul.add(u);
        return ul;
    }

    public static class List extends ArrayList<UserSettingsResponse> {}

    public ErrorResponse getError() {
        return error;
    }

    public void setError(ErrorResponse error) {
        this.error = error;
    }

    public PendingResponse getPending() {
        return pending;
    }

    public void setPending(PendingResponse pending) {
        this.pending = pending;
    }
}
