/*
 * Onboarding activation success event that adds only its name and tag.
 */
package com.pelmetia.mobile.analytics.events;

public class ActivationSuccessEvent extends SimpleAnalyticsEvent {
    public ActivationSuccessEvent() {
        super("Onboarding - Activation Success", "1.0.0");
    }
}
