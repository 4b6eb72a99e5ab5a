/*
 * Pairs an encryption method with key access data; empty fields are left out of JSON and unknown
 * ones ignored on read.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EncryptionInfo {
	public EncryptionMethod encryptionMethod;
	public KeyAccess keyAccess;
}
