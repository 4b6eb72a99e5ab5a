/*
 * Declares the Retrofit endpoints of the accounts API. AccountsServiceProvider builds an
 * implementation from it against the configured accounts URL, and each method returns an
 * unexecuted Call that the caller must execute or enqueue.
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

interface AccountsService {

    @GET("api/client-config")
    fun getClientConfig(): Call<FeatureSettings>

    /**
     * The caller supplies the full Authorization header value.
     */
    @GET("api/appIdBundle")
    fun getAppIdBundle(@Header("Authorization") authHeaderValue: String): Call<AppIdBundleResponse.List>

    @POST("api/appIdBundle/public-key")
    fun sendPublicKey(@Header("Authorization") authHeader: String, @Body publicKeyBody: PublicKeyRequest): Call<ResponseBody>

    @POST("api/mx-lookup")
    fun lookupMxRecords(@Body emailAddresses: List<String>): Call<List<String>>
}
