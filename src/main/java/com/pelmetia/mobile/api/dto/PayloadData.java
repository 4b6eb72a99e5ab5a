/*
 * An encoding name with the encoded body text; empty fields are omitted from JSON.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PayloadData {
	public String encoding;
	public String body;
}
