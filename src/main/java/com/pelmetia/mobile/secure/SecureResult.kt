/*
 * Models the outcomes of a secure operation: singleton objects for states that carry no data,
 * wrappers for an IOException or a CksError, and Success with the decrypted text, contract and
 * contract URL.
 */
package com.pelmetia.mobile.secure

import com.pelmetia.mobile.api.dto.CksError
import com.pelmetia.mobile.api.dto.Contract
import java.io.IOException

sealed class SecureResult {
    object Failed: SecureResult()

    object Cancelled: SecureResult()

    object Unauthorized: SecureResult()

    object Revoked: SecureResult()

    object Expired: SecureResult()

    class IoError(val exception: IOException): SecureResult()
    class ApiError(val error: CksError): SecureResult()
    data class Success(
        val decryptedText: String,
        val contract: Contract,
        val contractUrl: String
    ): SecureResult()
}
