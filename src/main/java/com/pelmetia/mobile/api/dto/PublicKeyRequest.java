/*
 * Wraps one public key string as a request body; newInstance sets it from its argument, and a null
 * or empty key is omitted from the JSON.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PublicKeyRequest {
	public String publicKey;

	public static PublicKeyRequest newInstance(String input) {
		PublicKeyRequest list = new PublicKeyRequest();
		list.publicKey = input;
		return list;
	}
}
