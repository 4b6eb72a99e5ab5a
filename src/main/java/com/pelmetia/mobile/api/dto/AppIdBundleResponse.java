/*
 * Adds an error member to the bundle fields, so one JSON object can carry either a bundle or an
 * error; a null error is omitted when writing. The nested List subclass gives Jackson a concrete
 * element type for reading the array body.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

/**
 * One entry of the appIdBundle response: a bundle, or an error in its place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppIdBundleResponse extends AppIdBundle {

	private ErrorResponse error;

	/**
	 * The response body is a JSON array of entries.
	 */
	public static class List extends ArrayList<AppIdBundleResponse> {}

	public ErrorResponse getError() {
		return error;
	}

	public void setError(ErrorResponse error) {
		this.error = error;
	}
}
