/*
 * Holds an error body read from JSON, with a name, a message and optional owner contact details;
 * unknown JSON fields are skipped, and both classes print all their fields in toString.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CksError {
	public String name;
	public String message;
	public Details details;

	@Override public String toString() {
		return "CksError{" +
				"name='" + name + '\'' +
				", message='" + message + '\'' +
				", details=" + details +
				'}';
	}

	/**
	 * Owner contact data nested under details; each of the three fields stays null when the JSON
	 * omits it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Details {
		public String ownerName;
		public String ownerAdminEmail;
		public String ownerSupportUrl;

		@Override public String toString() {
			return "Details{" +
					"ownerName='" + ownerName + '\'' +
					", ownerAdminEmail='" + ownerAdminEmail + '\'' +
					", ownerSupportUrl='" + ownerSupportUrl + '\'' +
					'}';
		}
	}

}
