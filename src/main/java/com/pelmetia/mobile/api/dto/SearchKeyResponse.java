/*
 * Jackson bean holding one key string, left in hex and not decoded here; unknown members are
 * skipped on read.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the search-key request: the key as the server stores it (hex).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchKeyResponse {
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
