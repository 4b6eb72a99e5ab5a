package com.pelmetia.mobile.api.acm

import com.fasterxml.jackson.core.JsonProcessingException
import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.api.dto.ErrorResponse
import com.pelmetia.mobile.common.JsonMapper
import java.io.IOException

/**
 * Assists in decoding errors from their raw JSON response.
 */
class ErrorResponseDecoder(private val jsonHelper: JsonMapper) {

    /**
     * Extracts an error response from the response body.
     *
     * @param response Response containing the error body.
     * @return Error object extracted from the JSON response.
     */
    @Throws(IOException::class)
    fun decodeError(response: retrofit2.Response<*>): ErrorResponse? {
        // Gives null when errorBody() yields nothing, as well as when parsing fails.
        return response.errorBody()?.let {
            try {
                jsonHelper.fromJsonSource(
                    it.source(),
                    ErrorResponse::class.java,
                    KEY_ERROR
                )
            } catch (e: JsonProcessingException) {
                CrashReporter.getInstance().logException("Error decoding error response", e)
                // This returns from decodeError itself, not just the lambda. Parse errors are
                // reported and then give null, while other IOExceptions still reach the caller.
                return null
            }
        }
    }

    private companion object {
        private const val KEY_ERROR = "error"
    }
}
