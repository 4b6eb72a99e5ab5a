package com.pelmetia.mobile.account

import com.melletix.k9.backend.eas.EasBackend

class EasRetryTracker(private val easBackend: EasBackend) {
    fun getRetryCount(serverId: String): Int =
            easBackend.getRetryCount(serverId)

    fun setRetryCount(serverId: String, count: Int) {
        easBackend.setRetryCount(serverId, count)
        // Pending mirrors the count: any non-zero count marks a retry pending.
        easBackend.setRetryPending(serverId, count != 0)
    }

    // Advances a non-zero count, wrapping to zero after five; returns false when the count is zero
    fun retryIfAllowed(serverId: String): Boolean {
        val retryCount = getRetryCount(serverId)
        if (retryCount == 0) return false
        // For example, 4 becomes 5, while 5 wraps to 0 and clears pending.
        setRetryCount(serverId, if (retryCount < 5) retryCount + 1 else 0)
        return true
    }
}
