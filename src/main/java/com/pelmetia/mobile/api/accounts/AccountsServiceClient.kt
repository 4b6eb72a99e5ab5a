/*
 * Forwards every call unchanged to a Retrofit-generated AccountsService, and also keeps the base
 * URL that service was built with so callers can read it. AccountsServiceProvider creates and
 * caches one instance. Retrofit never reads the annotations on these overrides; the delegate's
 * interface annotations shape each request.
 */
package com.pelmetia.mobile.api.accounts

import com.pelmetia.mobile.api.dto.AppIdBundleResponse
import com.pelmetia.mobile.api.dto.FeatureSettings
import com.pelmetia.mobile.api.dto.PublicKeyRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * When the provider creates this client, baseUrl is the same string passed to the delegate's
 * Retrofit builder.
 */
class AccountsServiceClient(val baseUrl: String, private val service: AccountsService)
    : AccountsService {

    @GET("api/client-config")
    override  fun getClientConfig(): Call<FeatureSettings> {
        // Returns the delegate's Call as is, so executing it performs the real request.
        return service.getClientConfig()
    }

    @GET("api/appIdBundle")
    override  fun getAppIdBundle(@Header("Authorization") authorizationHeader: String): Call<AppIdBundleResponse.List> {
        return service.getAppIdBundle(authorizationHeader)
    }

    @POST("api/appIdBundle/public-key")
    override fun sendPublicKey(@Header("Authorization") authHeader: String, @Body publicKeyBody: PublicKeyRequest): Call<ResponseBody> {
        return service.sendPublicKey(authHeader, publicKeyBody)
    }

    @POST("api/mx-lookup")
    override fun lookupMxRecords(@Body emailAddresses: List<String>): Call<List<String>> {
        return service.lookupMxRecords(emailAddresses)
    }
}
