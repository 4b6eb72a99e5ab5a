/*
 * Retrofit interface for the accounts service, covering email activation, user settings, app id
 * bundles and registration. Authorization values are passed as ready-made strings.
 * fetchAppIdBundle delivers its result through a Callback; the other methods return their result
 * directly.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.pelmetia.mobile.api.dto.AppIdBundleResponse;
import com.pelmetia.mobile.api.dto.UserSettingsResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

@Deprecated
public interface AuthService {

	@GET("/email-activation")
	Response activateEmail(@Query("linkId") String linkId, @Query("appId") String appId);

	@GET("/api/userSettings")
	UserSettingsResponse.List getUserSettings(@Header("Authorization") String pelmetiaHttpAuth);

	@GET("/api/appIdBundle")
	void fetchAppIdBundle(
		@Header("Authorization") String pelmetiaHttpAuth,
		Callback<AppIdBundleResponse.List> callback
	);

	@POST("/api/register")
	AppIdBundle register(@Body AppIdBundle accountsPostBody);
}
