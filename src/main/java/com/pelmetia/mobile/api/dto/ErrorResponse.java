/*
 * Jackson bean holding an error's name and reason strings. Either may be null when its member is
 * missing from the JSON, so callers comparing them must allow for null; null fields are also
 * omitted when writing.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Error object the services send under the "error" key, for example
 * {"name":"UnauthorizedPolicyAccessError","reason":"expired"}. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse implements Serializable {
	private String name;
	private String reason;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
