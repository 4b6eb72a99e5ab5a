/*
 * Jackson-bound bean for one app registration, where each field maps to the JSON member of the
 * same name through its getter and setter. The class annotations omit null fields when writing and
 * skip unknown members when reading. createRegistrationBundle fills only userId, platform,
 * authMethod and state, leaving appId, authorizedDomains and emailActivationLink null so they are
 * not sent. Serializable lets the whole bundle be stored or passed as one object.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.pelmetia.mobile.api.ApiConstants;

import java.io.Serializable;
import java.util.Set;

/**
 * The app registration of one user. Sent to the register endpoint (see createRegistrationBundle)
 * and returned by it and by the appIdBundle endpoint. Null fields are left out, unknown fields
 * are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppIdBundle implements Serializable {

	/**
	 * Fixed at 1, so Java serialization treats every build as the same class version regardless of
	 * field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String appId;
	private String userId;
	private String platform;
	private String authMethod;
	private String state;
	/**
	 * A Set, so duplicate domains in the JSON collapse to one entry.
	 */
	private Set<String> authorizedDomains;
	private EmailActivationLink emailActivationLink;

	/**
	 * A pending email-verified registration for the given address on this platform.
	 */
	public static AppIdBundle createRegistrationBundle(String email) {
		AppIdBundle bundle = new AppIdBundle();
		// The email address doubles as the user id of a new registration.
		bundle.setUserId(email);
		bundle.setPlatform(ApiConstants.platform);
		bundle.setAuthMethod(ApiConstants.AuthMethods.emailMethod);
		bundle.setState(ApiConstants.AccountStatuses.pendingStatus);
		return bundle;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Set<String> getAuthorizedDomains() {
		return authorizedDomains;
	}

	public void setAuthorizedDomains(Set<String> authorizedDomains) {
		this.authorizedDomains = authorizedDomains;
	}

	public EmailActivationLink getEmailActivationLink() {
		return emailActivationLink;
	}

	public void setEmailActivationLink(EmailActivationLink emailActivationLink) {
		this.emailActivationLink = emailActivationLink;
	}
}
