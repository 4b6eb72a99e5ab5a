/*
 * Configuration-attempt event for an incoming setup that was rejected because of an unsupported
 * policy; the policy is converted to JSON at construction.
 */
package com.pelmetia.mobile.analytics.events;

import com.melletix.k9.Account;
import com.melletix.k9.protocol.eas.Policy;
import com.pelmetia.mobile.analytics.EventProperties;

import org.json.JSONObject;

public class UnsupportedPolicyEvent extends ConfigurationAttemptEvent {
	private final JSONObject policyJson;

	public UnsupportedPolicyEvent(Account account, boolean isFirstAttempt, Policy unsupportedPolicy) {
		super(account, ConfigurationType.INCOMING, isFirstAttempt, ConfigurationResult.UNSUPPORTED_POLICY);
		this.policyJson = unsupportedPolicy.toJson();
	}

    @Override
	protected void populate(EventProperties properties) {
		// The parent's properties go in first, followed by the error name and the policy JSON.
		super.populate(properties);
        properties.putProperty("error.name", "Unsupported policy");
        properties.putProperty("error.details.mdm", policyJson);
	}

}
