/*
 * Event marking that onboarding activation began, carrying one boolean property, isFirstAttempt,
 * from the constructor.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class ActivationInitiatedEvent extends AnalyticsEvent {
    private final boolean firstAttempt;

    public ActivationInitiatedEvent(boolean firstAttempt) {
        super("Onboarding - Activation Initiated", "1.0.0");
        this.firstAttempt = firstAttempt;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("isFirstAttempt", firstAttempt);
    }
}
