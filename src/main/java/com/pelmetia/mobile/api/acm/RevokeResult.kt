/*
 * Names each outcome RevokeRequester.revoke returns: success with its response body, HTTP 403,
 * HTTP 500, or a caught IOException.
 */
package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.api.dto.RevokeRequestResponse
import java.io.IOException

/**
 * Model class for revoke actions.
 */
sealed class RevokeResult {
    class RevokeIoFailure(private val exception: IOException) : RevokeResult()
    object RevokeServerFailure : RevokeResult()
    data class RevokeSuccess(val revokeResponse: RevokeRequestResponse) : RevokeResult()
    /**
     * Also returned when no authorization header is available, before any request is sent.
     */
    object RevokeForbidden : RevokeResult()
    /**
     * Covers any other HTTP status, and a successful call whose body is null.
     */
    object RevokeUnknown : RevokeResult()
}
