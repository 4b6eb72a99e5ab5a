/*
 * Retrofit interface for the policy endpoints: fetching the search key, creating and forwarding
 * policies, and updating a policy by id. Each method returns its result directly and takes the
 * Authorization value as a ready-made string.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.api.dto.Policy;
import com.pelmetia.mobile.api.dto.PolicyCreateResponse;
import com.pelmetia.mobile.api.dto.PolicyForward;
import com.pelmetia.mobile.api.dto.PolicyForwardResponse;
import com.pelmetia.mobile.api.dto.SearchKeyResponse;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;

public interface PolicyService {

	/**
	 * The X-ErrorLoggingException header tells ErrorLoggingInterceptor not to log a 404 from this
	 * call, and that interceptor removes the header before the request is sent.
	 */
	@GET("/api/search-key/")
	@Headers({"X-ErrorLoggingException: 404"})
	public SearchKeyResponse getSearchKey(
		@Header("Authorization") String authorization
	);

	@POST("/api/policies")
	public PolicyCreateResponse createPolicy(
		@Header("Authorization") String authorization,
		@Body Policy body
	);

	@PATCH("/api/policies/forward")
	public PolicyForwardResponse.List forwardPolicy(
		@Header("Authorization") String authorization,
		@Body PolicyForward body
	);

	@PATCH("/api/policies/{uuid}")
	public Response updatePolicy(
		@Header("Authorization") String authorization,
		@Path("uuid") String policyId,
		@Body Policy body
	);
}
