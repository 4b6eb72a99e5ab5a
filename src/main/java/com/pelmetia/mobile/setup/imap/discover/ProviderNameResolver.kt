/*
 * Looks up a provider name for an email address through the accounts service's MX lookup and
 * blocks until the call returns. A failed response, an empty body, the answer "unknown" and a
 * network IOException all give null.
 */
package com.pelmetia.mobile.setup.imap.discover

import com.pelmetia.mobile.api.accounts.AccountsServiceProvider
import java.io.IOException
import timber.log.Timber

/**
 * Perform a provider lookup. This is a _synchronous_ operation! Do not use from
 * UI/coroutine/etc threads.
 */
class ProviderNameResolver(
    private val accountsServiceProvider: AccountsServiceProvider,
) {
    fun lookupProvider(emailAddress: String): String? {
        val lookup = accountsServiceProvider.getService().lookupMxRecords(listOf(emailAddress))

        return try {
            val response = lookup.execute()

            if (!response.isSuccessful) {
                NONE
            } else {
                // Only the first body entry counts, so ["unknown", "x"] gives null, and an empty
                // list also gives null.
                response.body()?.firstOrNull()
                    ?.let { if (it == "unknown") NONE else it }
                    ?: NONE
            }
        } catch (e: IOException) {
            Timber.d(e, "Network error while looking up provider")
            NONE
        }
    }

    companion object {
        private val NONE = null
    }
}
