/*
 * Supplies OAuth2 tokens for Gmail through Android's AccountManager and caches one token in
 * AuthPreferences. getToken returns the cached token or fetches one from the device's Google
 * account of the same name. invalidateToken discards the token in both places, so the next
 * getToken fetches a new one.
 */
package com.pelmetia.mobile.backends

import android.accounts.AccountManager
import android.content.Context
import com.melletix.k9.mail.oauth.AuthTokenProvider
import com.pelmetia.mobile.auth.AuthPreferences

class GoogleAuthTokenProvider(
        context: Context,
        private val authPreferences: AuthPreferences): AuthTokenProvider {

    companion object {
        private const val TYPE_GOOGLE_ACCOUNT = "com.google"
        // OAuth2 scope granting access to Gmail mail.
        private const val GMAIL_SCOPE = "oauth2:https://mail.google.com/"
    }

    private val accountManager = AccountManager.get(context)

    override fun getToken(username: String, timeoutMillis: Long): String? {
        return authPreferences.token ?: fetchAuthToken(username).also {
            authPreferences.setToken(username, it)
        }
    }

    override fun invalidateToken(username: String) {
        val token = authPreferences.token
        accountManager.invalidateAuthToken(TYPE_GOOGLE_ACCOUNT, token)
        authPreferences.setToken(username, null)
    }

    private fun fetchAuthToken(username: String): String {
        // first throws NoSuchElementException when no Google account on the device has this name,
        // compared ignoring case.
        val account = accountManager.getAccountsByType(TYPE_GOOGLE_ACCOUNT).first { account ->
            username.equals(account.name, ignoreCase = true)
        }
        // blockingGetAuthToken blocks the caller, so getToken must not run on the main thread.
        return accountManager.blockingGetAuthToken(account, GMAIL_SCOPE, true)
    }
}
