/*
 * A key payload with its encoding, default flag, org id and public key fingerprint; empty fields
 * are not serialized.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PolicyKeyDetails {
	public String payload;
	public String encoding;
	public Boolean isDefault;
	public String orgId;
	public String publicKeyFingerprint;
}
