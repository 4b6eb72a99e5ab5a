/*
 * Analytics event for a successful Exchange login. The constructor derives every value once: the
 * protocol label from the settings, the host by parsing the account's store URI, and the policy as
 * JSON. populate then only copies these values. The account, settings and policy must all be
 * non-null.
 */
package com.pelmetia.mobile.analytics.events;

import com.melletix.k9.Account;
import com.melletix.k9.protocol.eas.Policy;
import com.pelmetia.mobile.account.PelmetiaSettings;
import com.pelmetia.mobile.analytics.EventProperties;
import com.pelmetia.mobile.backends.EasUriParser;

import org.json.JSONObject;

public class ExchangeLoginSuccessEvent extends AnalyticsEvent {
	private final SetupType setupType;
	private final String protocol;
	private final String host;
	private final JSONObject mdmPolicy;

	public ExchangeLoginSuccessEvent(SetupType setupType, Account account, PelmetiaSettings pelmetiaSettings, Policy mdmPolicy) {
		super("Onboarding - Login Success", "1.0.0", account);
		this.setupType = setupType;
		this.protocol = protocolName(pelmetiaSettings);
		this.host = hostName(account);
		this.mdmPolicy = mdmPolicy.toJson();
	}

	@Override
	protected void populate(EventProperties properties) {
		properties.putProperty("serviceType", ServiceType.EXCHANGE.publicName);
		properties.putProperty("setupType", setupType.publicName);
		properties.putProperty("protocol", protocol);
		properties.putProperty("host", host);
		properties.putProperty("mdm", mdmPolicy);
	}

	/**
	 * Google accounts report GoogleSync; all other accounts report ActiveSync.
	 */
	private static String protocolName(PelmetiaSettings settings) {
		return settings.isGoogleAccount() ? "GoogleSync" : "ActiveSync";
	}

	private static String hostName(Account account) {
		// The host comes from the store URI as parsed by the EAS parser, not from the email
		// address.
		com.melletix.k9.mail.ServerSettings serverSettings = EasUriParser.parseStoreUri(account.getStoreUri());
		return serverSettings.host;
	}
}
