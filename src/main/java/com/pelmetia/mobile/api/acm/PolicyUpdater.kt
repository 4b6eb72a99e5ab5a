package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.api.AuthHeaderProvider
import com.pelmetia.mobile.api.acm.RewrapResult.RewrapForbidden
import com.pelmetia.mobile.api.acm.RewrapResult.RewrapIoFailure
import com.pelmetia.mobile.api.acm.RewrapResult.RewrapServerFailure
import com.pelmetia.mobile.api.acm.RewrapResult.RewrapSuccess
import com.pelmetia.mobile.api.acm.RewrapResult.RewrapUnknown
import com.pelmetia.mobile.api.dto.Policy
import java.io.IOException

/**
 * Class for updating ACM policies.
 */
class PolicyUpdater(
    private val acmServiceProvider: AcmServiceProvider,
    private val authorizationHeaderProvider: AuthHeaderProvider
) {
    /**
     * Updates an existing policy.
     *
     * @param policyUuid UUID of the policy to be updated.
     * @param policyUpdate Object containing the updated policy.
     * @return Policy update result.
     */
    fun updatePolicy(policyUuid: String, policyUpdate: Policy): RewrapResult {
        // Only IOException becomes RewrapIoFailure. Other exceptions still reach the caller.
        return try {
            performUpdate(policyUuid, policyUpdate)
        } catch (e: IOException) {
            RewrapIoFailure(e)
        }
    }

    // Performs a policy update.
    @Throws(IOException::class)
    private fun performUpdate(policyUuid: String, policyUpdate: Policy): RewrapResult {
        // With no authorization header, the update is never sent and the result is
        // RewrapForbidden, the same as a 403.
        val authorizationHeader = authorizationHeaderProvider.getAuthorizationHeader() ?: return RewrapForbidden
        val contractResponse = acmServiceProvider.getService().updatePolicy(
            authorizationHeader, policyUuid, policyUpdate
        ).execute()
        // Success depends only on isSuccessful(). No response body is read, so none is checked.
        return if (contractResponse.isSuccessful) {
            RewrapSuccess
        } else {
            toUpdateResult(contractResponse)
        }
    }

    // Generate an error based on the error code.
    private fun toUpdateResult(response: retrofit2.Response<*>): RewrapResult {
        // Codes other than HTTP_403_FORBIDDEN and HTTP_500_INTERNAL_ERROR collapse into
        // RewrapUnknown, so the status code is lost.
        return when (response.code()) {
            HTTP_403_FORBIDDEN -> RewrapForbidden
            HTTP_500_INTERNAL_ERROR -> RewrapServerFailure
            else -> RewrapUnknown
        }
    }
}
