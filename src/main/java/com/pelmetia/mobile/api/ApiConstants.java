/*
 * String constants used with the API: the platform name, credential error codes, auth method names
 * and account status values, grouped by topic in nested classes.
 */
package com.pelmetia.mobile.api;

public class ApiConstants {
	public static String platform = "Android";

	public static class CredentialErrors {
		public static String invalidCredentialComboError = "InvalidCredentialComboError";
		public static String pendingCredentialValidation = "PendingCredentialValidation";
	}

	public static class AuthMethods {
		public static String emailMethod = "email";
		public static String federatedMethod = "federated";
	}

	public static class AccountStatuses {
		public static String activeStatus = "active";
		public static String deactivatedStatus = "deactivated";
		public static String pendingStatus = "pending";
	}
}
