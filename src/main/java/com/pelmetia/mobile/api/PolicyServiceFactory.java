/*
 * Builds a PolicyService on the shared RetrofitClient builder, pointed at the endpoint that
 * ServiceRegistry returns for the current environment; each call builds a new adapter.
 */
package com.pelmetia.mobile.api;

import retrofit.RestAdapter;

public class PolicyServiceFactory {
	public static PolicyService createPolicyService() {
		EndpointConfig endpoint =  ServiceRegistry.getInstance().getCurrentService();

		RestAdapter.Builder adapterBuilder = RetrofitClient.getInstance().createAdapterBuilder();
		RestAdapter adapter = adapterBuilder.setEndpoint(endpoint).build();
		PolicyService service = adapter.create(PolicyService.class);
		return service;
	}
}
