/*
 * Event for a failed onboarding activation on an account. error.name always comes from the failure
 * reason; error.details.message is added only when a details message is given.
 */
package com.pelmetia.mobile.analytics.events;

import com.melletix.k9.Account;
import com.pelmetia.mobile.analytics.EventProperties;
import com.pelmetia.mobile.common.Validation;

public class ActivationFailureEvent extends AnalyticsEvent {
    private final ActivationFailure failure;
    private final String detailsMessage;

    public ActivationFailureEvent(Account account, ActivationFailure failure, String detailsMessage) {
        super("OnBoarding - Activation Failure", "1.0.0", account);
        // The failure goes through Validation.validate before it is stored; populate dereferences
        // it.
        this.failure = Validation.validate(failure);
        this.detailsMessage = detailsMessage;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("error.name", failure.getName());
        if (detailsMessage != null) {
            properties.putProperty("error.details.message", detailsMessage);
        }
    }
}
