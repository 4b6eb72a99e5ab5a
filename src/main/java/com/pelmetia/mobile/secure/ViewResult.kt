/*
 * Lists the outcomes decryptMessage can return: Display carries rendered HTML with optional
 * contract, contract URL and integrity status, while NotSecureMessage and GeneralError cover plain
 * bodies and caught exceptions. The remaining cases mirror specific decrypt failures, and two of
 * them carry their cause.
 */
package com.pelmetia.mobile.secure

import com.pelmetia.mobile.api.dto.CksError
import com.pelmetia.mobile.api.dto.Contract
import java.io.IOException

sealed class ViewResult{
    data class Display(
            val secureEmail: SecureContentInfo,
            val html: String,

            val contract: Contract? = null,
            val contractUrl: String? = null,
            val integrityCheckResult: IntegrityCheckResult? = null

            ) : ViewResult()
    object NotSecureMessage : ViewResult()
    object GeneralError : ViewResult()

    // Errors
    object Forbidden : ViewResult()
    object Unauthorized : ViewResult()
    object Revoked : ViewResult()
    object Expired : ViewResult()
    class IoFailure(val exception: IOException) : ViewResult()
    class ApiError(val error: CksError) : ViewResult()
}
