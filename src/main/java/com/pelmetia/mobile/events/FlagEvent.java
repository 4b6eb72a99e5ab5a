package com.pelmetia.mobile.events;

/**
 * Immutable: policyId and multipleSecureMessages are fixed at construction.
 */
public class FlagEvent {
    public final String policyId;
    public final boolean multipleSecureMessages;

    public FlagEvent(String policyId, boolean multipleSecureMessages) {
        this.policyId = policyId;
        this.multipleSecureMessages = multipleSecureMessages;
    }
}
