/*
 * Base for analytics events: build() fills an EventProperties map with shared user and device
 * fields, then calls the subclass's populate() to add the fields specific to that event. The
 * account is fixed at construction. It is either passed in or taken from DI as the default
 * account, and it supplies the email and the email's domain. The root checker is also fetched from
 * DI each time an event is created.
 */
package com.pelmetia.mobile.analytics.events;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.pelmetia.mobile.analytics.EventProperties;
import com.pelmetia.mobile.rootcheck.RootChecker;

public abstract class AnalyticsEvent {
	private final String eventName;
	private final String eventVersion;
	private Account account;
	private RootChecker rootChecker = DI.get(RootChecker.class);

	AnalyticsEvent(String eventName, String version, Account account) {
		this.eventName = eventName;
		this.eventVersion = version;
		this.account = account;
	}

	AnalyticsEvent(String eventName, String version) {
		// The default account is read when the event is constructed, so an event made while no
		// account exists carries a null email and domain.
		this(eventName, version, DI.get(Preferences.class).getDefaultAccount());
	}

	public String getEventName() {
		return eventName;
	}

	public EventProperties build() {
		final String userEmail = getUserEmail();
		final String domain = extractDomain(userEmail);
		final EventProperties properties = new EventProperties();
		properties.putProperty("user.platform", "android");
		// Hard-coded to match the version sent in the X-Pelmetia-Client header by RetrofitClient.
		properties.putProperty("user.platform.version", "3.0.4");
		properties.putProperty("user.platform.channel", "production");
		properties.putProperty("user.email", userEmail);
		properties.putProperty("user.domain", domain);
		properties.putProperty("event.version", eventVersion);
		properties.putProperty("device.isRooted", rootChecker.isRooted());

		// Subclass fields are added last, after the shared properties are already in place.
		populate(properties);

		return properties;
	}

	private String getUserEmail() {
		final Account account = getAccount();
		return account == null ? null : account.getEmail();
	}

	private String extractDomain(String email) {
		if (email == null) return null;

		int atIdx = email.indexOf('@');
		if (atIdx == -1) return null;
		if (atIdx + 1 == email.length()) return null;

		return email.substring(atIdx + 1);
	}

	private Account getAccount() {
		return this.account;
	}

	protected abstract void populate(EventProperties properties);
}
