/*
 * Analytics event for a submitted encrypted search; its only event-specific property marks the
 * search as not advanced.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class EncryptedSearchSubmittedEvent extends AnalyticsEvent {

	public EncryptedSearchSubmittedEvent() {
		super("Encrypted Search Submitted", "1.0.0");
	}

	@Override
	protected void populate(EventProperties properties) {
		properties.putProperty("advancedSearch", false);
	}
}
