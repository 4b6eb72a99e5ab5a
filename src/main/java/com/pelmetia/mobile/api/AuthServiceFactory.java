/*
 * Builds an AuthService on the shared RetrofitClient builder, pointed at the current environment's
 * accounts URL; each call creates a new adapter and service.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.EnvironmentConfig;

import retrofit.RestAdapter;

public class AuthServiceFactory {
	public static AuthService createAuthService() {
		String endpoint =  EnvironmentConfig.getCurrentConfig().getAccountsUrl();
		RestAdapter.Builder builder = RetrofitClient.getInstance().createAdapterBuilder();
		builder.setEndpoint(endpoint);
		RestAdapter adapter = builder.build();
		AuthService service = adapter.create(AuthService.class);
		return service;
	}
}
