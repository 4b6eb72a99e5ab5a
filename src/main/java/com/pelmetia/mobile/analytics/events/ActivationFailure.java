/*
 * Reasons an activation can fail. Each carries the fixed string that ActivationFailureEvent writes
 * as error.name.
 */
package com.pelmetia.mobile.analytics.events;

public enum ActivationFailure {
    UNKNOWN("Unknown"),
    ACCOUNT_REGISTRATION_FAILED("AccountRegistrationFailed"),
    ACCOUNT_ACTIVATION_FAILED("AccountActivationFailed"),
    INBOX_SYNC_FAILED("InboxSyncFailed")
    ;

    private final String name;

    ActivationFailure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
