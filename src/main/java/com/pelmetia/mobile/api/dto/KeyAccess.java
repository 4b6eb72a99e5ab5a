/*
 * Key access type and details; empty fields are left out of JSON, and unknown ones are ignored on
 * read.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class KeyAccess {
	public String type;
	public KeyAccessDetails details;
}
