/*
 * A key type plus its details; empty fields are left out of JSON.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PolicyKey {
	public String type;
	public PolicyKeyDetails details;
}
