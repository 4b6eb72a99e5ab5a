/*
 * Describes one account type, identified by the letters its URIs start with. BackendManager
 * registers each Backend under its type, asks it for an account's BackendApi, and uses it to
 * convert server settings to and from store and transport URIs.
 */
package com.melletix.k9.backend

import com.melletix.k9.Account
import com.melletix.k9.backend.api.BackendApi
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mail.ServerSettings

/**
 * A kind of account (by the scheme of its store URI): builds the account's BackendApi and codes its
 * server settings as URIs.
 */
interface Backend {
    val type: String

    @Throws(MessagingException::class)
    fun createBackendApi(account: Account): BackendApi

    fun decodeStoreUri(storeUri: String): ServerSettings

    fun createStoreUri(serverSettings: ServerSettings): String

    fun decodeTransportUri(transportUri: String): ServerSettings

    fun createTransportUri(serverSettings: ServerSettings): String
}
