package com.pelmetia.mobile.events;

/**
 * Immutable holder; the policy id is exposed as a public final field.
 */
public class TokenEvent {
    public final String policyId;

    public TokenEvent(String policyId) {
        this.policyId = policyId;
    }
}
