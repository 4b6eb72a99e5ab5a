/*
 * Jackson bean for one key and an untyped value, so callers must check the runtime type of the
 * value before casting it; unknown members are skipped on read.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One user attribute. The value keeps its JSON type: a String, a Boolean, a number, or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attribute implements Serializable {
	private String key;
	/**
	 * By Jackson's default, a JSON integer arrives as Integer or Long depending on its size, and a
	 * fraction as Double.
	 */
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
