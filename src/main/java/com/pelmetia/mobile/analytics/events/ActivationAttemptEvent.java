/*
 * Event named Activation Attempt, tagged 1.0.0, carrying one boolean property, isReactivation,
 * taken from the constructor.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public final class ActivationAttemptEvent extends AnalyticsEvent {

    private final boolean reactivation;

    public ActivationAttemptEvent(boolean reactivation) {
        super("Activation Attempt", "1.0.0");
        this.reactivation = reactivation;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("isReactivation", reactivation);
    }
}
