/*
 * Lists the outcomes PolicyUpdater.updatePolicy returns, chosen from a missing authorization
 * header, a caught IOException, or the HTTP status.
 */
package com.pelmetia.mobile.api.acm

import java.io.IOException

/**
 * Model class for policy actions.
 */
sealed class RewrapResult {
    class RewrapIoFailure(private val exception: IOException) : RewrapResult()
    object RewrapServerFailure : RewrapResult()
    object RewrapSuccess : RewrapResult()
    object RewrapForbidden : RewrapResult()
    /**
     * Returned for any failing status other than 403 and 500.
     */
    object RewrapUnknown : RewrapResult()
}
