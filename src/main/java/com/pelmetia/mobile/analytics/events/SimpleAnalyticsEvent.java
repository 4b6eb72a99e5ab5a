/*
 * Base for events that carry only the shared properties: populate adds nothing, and the account is
 * the default one.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public abstract class SimpleAnalyticsEvent extends AnalyticsEvent {

    SimpleAnalyticsEvent(String eventName, String version) {
        super(eventName, version);
    }

    @Override
    protected void populate(EventProperties properties) {
    }
}
