/*
 * Turns an eas URI back into ServerSettings; only the host and credentials come from the URI, and
 * port 443, required SSL/TLS and automatic auth are fixed.
 */
package com.pelmetia.mobile.backends

import android.net.Uri
import com.melletix.k9.mail.AuthType
import com.melletix.k9.mail.ConnectionSecurity
import com.melletix.k9.mail.ServerSettings

object EasUriParser {

    @JvmStatic
    fun parseStoreUri(uri: String) : ServerSettings {
        val parsedUri = Uri.parse(uri)
        // getQueryParameter decodes the value and returns null when the parameter is absent; the
        // null passes straight into ServerSettings.
        val username = parsedUri.getQueryParameter("username")
        val password = parsedUri.getQueryParameter("password")
        val hostname = parsedUri.host

        return ServerSettings(
                "eas",
                hostname,
                443,
                ConnectionSecurity.SSL_TLS_REQUIRED,
                AuthType.AUTOMATIC,
                username,
                password,
                null
        )
    }
}
