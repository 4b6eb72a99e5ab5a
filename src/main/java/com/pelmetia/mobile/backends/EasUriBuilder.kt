/*
 * Serializes ServerSettings into the eas URI that EasUriParser reads: the host becomes the
 * authority and the username and password become query parameters; port and security are not
 * written.
 */
package com.pelmetia.mobile.backends

import android.net.Uri
import com.melletix.k9.mail.ServerSettings

object EasUriBuilder {

    fun buildUri(serverSettings: ServerSettings): String {
        val host = serverSettings.host
        val username = serverSettings.username
        val password = serverSettings.password

        return buildUriFromParts(host, username, password)
    }

    @JvmStatic
    fun buildUriFromParts(host: String, username: String, password: String): String {
        val builder = Uri.Builder()

        // Uri.Builder percent-encodes the query values, so credentials containing & or = survive
        // parsing.
        return builder.scheme("eas")
                .authority(host)
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .build().toString()
    }
}
