/*
 * View Access Denied event, tagged 2.0.0. It writes the policy id, the error type string, whether
 * the item is the root of its thread, and live, which populate always sets to false.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public final class ViewAccessDeniedEvent extends AnalyticsEvent {
    private final String policyId;
    private final ErrorType errorType;
    private final boolean rootOfThread;

    public enum ErrorType {
        EXPIRED("expired"),
        /**
         * REVOKED writes deactivated, not revoked.
         */
        REVOKED("deactivated"),
        UNAUTHORIZED("unauthorized");

        final String publicName;

        ErrorType(String publicName) {
            this.publicName = publicName;
        }
    }

    public ViewAccessDeniedEvent(String policyId, ErrorType errorType, boolean rootOfThread) {
        super("View Access Denied", "2.0.0");

        this.policyId = policyId;
        this.errorType = errorType;
        this.rootOfThread = rootOfThread;
    }

    @Override
    protected void populate(EventProperties properties) {
        // The key is written as policy.Id with a capital I, while IntegrityCompromisedEvent uses
        // policy.id. A null policyId is stored as a null value.
        properties.putProperty("policy.Id", policyId);
        properties.putProperty("live", false);
        // A null errorType throws NullPointerException here, when the properties are built.
        properties.putProperty("type", errorType.publicName);
        properties.putProperty("isRootOfThread", rootOfThread);
    }
}
