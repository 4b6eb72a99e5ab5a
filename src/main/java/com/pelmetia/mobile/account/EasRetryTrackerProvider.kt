/*
 * Builds a new EasRetryTracker on every call, wrapping whatever backend the manager returns for
 * the account; nothing is cached here.
 */
package com.pelmetia.mobile.account

import com.melletix.k9.Account
import com.melletix.k9.backend.BackendManager
import com.melletix.k9.backend.eas.EasBackend

class EasRetryTrackerProvider(private val backendManager: BackendManager) {
    fun getRetryTracker(account: Account): EasRetryTracker {
        // The cast throws ClassCastException for an account whose backend is not an EasBackend.
        return EasRetryTracker(backendManager.getBackend(account) as EasBackend)
    }
}
