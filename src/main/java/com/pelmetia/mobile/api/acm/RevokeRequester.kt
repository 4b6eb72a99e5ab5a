package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.api.AuthHeaderProvider
import com.pelmetia.mobile.api.acm.RevokeResult.RevokeForbidden
import com.pelmetia.mobile.api.acm.RevokeResult.RevokeIoFailure
import com.pelmetia.mobile.api.acm.RevokeResult.RevokeServerFailure
import com.pelmetia.mobile.api.acm.RevokeResult.RevokeUnknown
import com.pelmetia.mobile.api.dto.RevokeList
import java.io.IOException

/**
 * Submits revoke requests.
 */
class RevokeRequester(
    private val acmServiceProvider: AcmServiceProvider,
    private val authorizationHeaderProvider: AuthHeaderProvider
) {
    /**
     * Submits a revoke request.
     *
     * @param policyUuid UUID of the policy to revoke.
     * @return Result containing the revoke response.
     */
    fun revoke(policyUuid: String): RevokeResult {
        // Only IOException becomes a result. Any other exception still propagates.
        return try {
            performRevoke(policyUuid)
        } catch (e: IOException) {
            RevokeIoFailure(e)
        }
    }

    @Throws(IOException::class)
    private fun performRevoke(policyUuid: String): RevokeResult {
        // With no authorization header, no request is sent and the result is RevokeForbidden, the
        // same as a 403.
        val authorizationHeader = authorizationHeaderProvider.getAuthorizationHeader()
            ?: return RevokeForbidden
        val body = RevokeList(policyUuid)
        val revokeResponse = acmServiceProvider.getService().revokePolicies(authorizationHeader, body)
            .execute()
        return if (!revokeResponse.isSuccessful) {
            toRevokeResult(revokeResponse)
        } else {
            // A null from body() becomes RevokeUnknown, so Success always holds a response.
            revokeResponse.body()?.let { RevokeResult.RevokeSuccess(it) } ?: RevokeUnknown
        }
    }

    // Generate an error based on the HTTP error code.
    private fun toRevokeResult(response: retrofit2.Response<*>): RevokeResult {
        // Codes other than HTTP_403_FORBIDDEN and HTTP_500_INTERNAL_ERROR all map to
        // RevokeUnknown.
        return when (response.code()) {
            HTTP_403_FORBIDDEN -> RevokeForbidden
            HTTP_500_INTERNAL_ERROR -> RevokeServerFailure
            else -> RevokeUnknown
        }
    }
}
