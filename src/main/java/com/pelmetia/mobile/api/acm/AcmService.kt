/*
 * Declares the Retrofit endpoints of the policy API at the ACM URL. AcmServiceProvider creates the
 * implementation, and each method returns a Call that the caller runs, as ContractFetcher does
 * with execute.
 */
package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.api.dto.Contract
import com.pelmetia.mobile.api.dto.Policy
import com.pelmetia.mobile.api.dto.RevokeList
import com.pelmetia.mobile.api.dto.RevokeRequestResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface AcmService {

    @POST("api/policies/revoke")
    fun revokePolicies(@Header("Authorization")authHeaderValue: String,
                       @Body policies: RevokeList): Call<RevokeRequestResponse>

    /**
     * This static header is sent with every contract request; {uuid} is the segment
     * ContractFetcher extracts from the contract URL.
     */
    @Headers("X-SetPublicKeyOnPreconditionFailed: 1")
    @GET("api/policies/{uuid}/contract")
    fun getContract(@Path("uuid") uuid: String, @Header("Authorization") authHeader: String): Call<Contract>

    @PATCH("api/policies/{uuid}")
    fun updatePolicy(@Header("Authorization") authHeader: String, @Path("uuid") uuid: String, @Body policy: Policy): Call<ResponseBody>
}
