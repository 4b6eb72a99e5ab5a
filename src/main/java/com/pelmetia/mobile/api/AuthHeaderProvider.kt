package com.pelmetia.mobile.api

import com.melletix.k9.Account
import com.melletix.k9.Preferences
import com.pelmetia.mobile.account.UserSettingsManager
import okhttp3.HttpUrl

/**
 * Provides Pelmetia authorization headers for HTTP requests when the target domain is authorized.
 */
class AuthHeaderProvider(
    private val preferences: Preferences,
    private val userSettingsManager: UserSettingsManager
) {

    /**
     * Returns the Authorization header value for the current account,
     * without checking domain authorization.
     */
    fun getAuthorizationHeader(): String {
        // No host check here, unlike headerForUrl, so the header goes to whatever URL the caller
        // uses.
        val account = preferences.getDefaultAccount()
        return PelmetiaAuthorizationHeader(account).toHeaderValue()
    }

    /**
     * Returns the Authorization header for [urlString] if the host matches an authorized domain,
     * or null otherwise.
     */
    fun headerForUrl(urlString: String): String? {
        if (!isAllowedHost(urlString)) return null
        val account = preferences.getDefaultAccount()
        return PelmetiaAuthorizationHeader(account).toHeaderValue()
    }

    /**
     * Returns the Authorization header value for an explicit [account],
     * or null if the [urlString] host is not an authorized Pelmetia domain.
     */
    fun headerForUrlAndAccount(urlString: String, account: Account): String? {
        // The given account is used instead of the default account.
        if (!isAllowedHost(urlString)) return null
        return PelmetiaAuthorizationHeader(account).toHeaderValue()
    }

    private fun isAllowedHost(urlString: String): Boolean {
        // If the URL cannot be parsed, this yields null and no header is sent.
        val host = HttpUrl.parse(urlString)?.host()
            ?: return false
        val authorizedDomains = userSettingsManager.getAuthorizedDomains()
        // Hosts must match exactly. A subdomain of an authorized domain is rejected unless it is
        // listed itself.
        return host in authorizedDomains
    }
}
