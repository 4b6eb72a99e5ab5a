/*
 * Analytics event for the manual setup screen being shown. It reports whether this is the first
 * attempt and the service type's public name. serviceType must be non-null because populate
 * dereferences it.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class ManualSetupDisplayedEvent extends AnalyticsEvent {

	private final boolean isFirstAttempt;
	private final ServiceType serviceType;

	public ManualSetupDisplayedEvent(boolean isFirstAttempt, ServiceType serviceType) {
		super("Onboarding - Manual Setup Displayed", "1.0.0");
		this.isFirstAttempt = isFirstAttempt;
		this.serviceType = serviceType;
	}

	@Override
	protected void populate(EventProperties properties) {
		properties.putProperty("isFirstAttempt", isFirstAttempt);
		properties.putProperty("serviceType", serviceType.publicName);
	}
}
