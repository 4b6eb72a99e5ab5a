/*
 * Account settings read from and written to JSON, skipping empty fields on output and unknown ones
 * on input. Besides plain accessors, it offers typed lookups into the attributes list. These scan
 * for the first attribute with a matching key and check the runtime type of its value.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class UserSettings implements Serializable {

	private AccountPermissions permissions;
	private String anonId;
	private String userId;
	private AccountPreferences preferences;
	private String templateUri;
	private Boolean hasSearchKey;
	private PublicKeyInfo orgPublicKey;
	private Organization org;
	private List<Attribute> attributes;
	private String secureAppsBaseUrl;
	private List<String> orgLanguages;

	/**
	 * Uses NON_DEFAULT inclusion for this property in place of the class-wide NON_EMPTY rule.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public AccountPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(AccountPermissions permissions) {
		this.permissions = permissions;
	}

	public String getAnonId() {
		return anonId;
	}

	public void setAnonId(String anonId) {
		this.anonId = anonId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public AccountPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(AccountPreferences preferences) {
		this.preferences = preferences;
	}

	public String getTemplateUri() {
		return templateUri;
	}

	public void setTemplateUri(String templateUri) {
		this.templateUri = templateUri;
	}

	/**
	 * A missing value counts as false, so callers never receive a null Boolean.
	 */
	public boolean hasSearchKey() {
		return hasSearchKey != null && hasSearchKey;
	}

	public void setHasSearchKey(Boolean hasSearchKey) {
		this.hasSearchKey = hasSearchKey;
	}

	public PublicKeyInfo getOrgPublicKey() {
		return orgPublicKey;
	}

	public void setOrgPublicKey(PublicKeyInfo orgPublicKey) {
		this.orgPublicKey = orgPublicKey;
	}

	public Organization getOrg() {
		return org;
	}

	public void setOrg(Organization org) {
		this.org = org;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Only the first attribute with the key is checked. If its value is not a String, the result
	 * is null even when a later entry holds a String. The key must not be null, because equals is
	 * called on it.
	 */
	public String getAttributeString(String key) {
		if(attributes != null && !attributes.isEmpty()) {
			for (Attribute a : attributes) {
				if(key.equals(a.getKey())) {
					Object value = a.getValue();
					return value instanceof String ? (String) value : null;
				}
			}
		}
		return null;
	}

	/**
	 * Same first-match rule: a missing key or a non-Boolean value returns defaultValue, so a value
	 * stored as the text "true" still yields the default.
	 */
	public boolean getAttributeBoolean(String key, boolean defaultValue) {
		if(attributes != null && !attributes.isEmpty()) {
			for (Attribute a : attributes) {
				if(key.equals(a.getKey())) {
					Object value = a.getValue();
					return value instanceof Boolean ? (Boolean) value : defaultValue;
				}
			}
		}

		return defaultValue;
	}

	public String getSecureAppsBaseUrl() {
		return secureAppsBaseUrl;
	}

	public void setSecureAppsBaseUrl(String secureAppsBaseUrl) {
		this.secureAppsBaseUrl = secureAppsBaseUrl;
	}

	public List<String> getOrgLanguages() {
		return orgLanguages;
	}

	public void setOrgLanguages(List<String> orgLanguages) {
		this.orgLanguages = orgLanguages;
	}
}
