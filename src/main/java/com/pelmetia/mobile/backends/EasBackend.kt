/*
 * Plugs the "eas" protocol into the mail Backend interface. createBackendApi reads the account's
 * own settings and builds a new EasAccountBackend on each call from the injected collaborators,
 * the account's decoded store URI and a security lock bound to that account. Store and transport
 * URIs share one format, and both directions go through EasUriParser and EasUriBuilder. So a
 * ServerSettings keeps only host, username and password through a round trip, while the parser
 * fixes port and security.
 */
package com.pelmetia.mobile.backends

import android.content.Context
import com.melletix.k9.Account
import com.melletix.k9.backend.Backend
import com.melletix.k9.backend.api.BackendApi
import com.melletix.k9.backend.eas.EasAccountBackend
import com.melletix.k9.backend.eas.EasMessageListener
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mail.ServerSettings
import com.melletix.k9.mail.oauth.AuthTokenProvider
import com.melletix.k9.mailstore.BackendStorageFactory
import com.melletix.k9.protocol.eas.PolicyManager
import com.pelmetia.mobile.account.PelmetiaSettingsRepository
import com.pelmetia.mobile.mailstore.RemoteWipeMailStore
import com.pelmetia.mobile.notification.RemoteWipeNotifier

class EasBackend(
        private val context: Context,
        private val backendStorageFactory: BackendStorageFactory,
        private val policyManager: PolicyManager,
        private val deviceIdStore: DeviceIdStore,
        private val remoteWipeNotifier: RemoteWipeNotifier,
        private val pelmetiaSettingsRepository: PelmetiaSettingsRepository,
        private val securityLockEnablerFactory: SecurityLockEnablerFactory,
        private val authTokenProvider: AuthTokenProvider

) : Backend {

    /**
     * Same string as the scheme EasUriBuilder writes and the type EasUriParser puts into
     * ServerSettings.
     */
    override val type = "eas"

    @Throws(MessagingException::class)
    override fun createBackendApi(account: Account): BackendApi {
        // Settings are read on every call, and their isGoogleAccount flag becomes isGmail on the
        // new backend.
        val pelmetia = pelmetiaSettingsRepository.loadSettings(account.uuid)
        return EasAccountBackend(
                context = context,
                email = account.email,
                serverSettings = decodeStoreUri(account.storeUri),
                isGmail = pelmetia.isGoogleAccount,
                authTokenProvider = authTokenProvider,
                backendStorage = backendStorageFactory.getBackendStorage(account),
                mailStore = RemoteWipeMailStore(remoteWipeNotifier, account),
                messageRetrievalListener = EasMessageListener(context),
                deviceId = deviceIdStore.deviceId,
                policyManager = policyManager,
                securityLock = securityLockEnablerFactory.createEnabler(account)
        )
    }

    override fun decodeStoreUri(storeUri: String): ServerSettings =
            EasUriParser.parseStoreUri(storeUri)

    override fun createStoreUri(serverSettings: ServerSettings): String =
            EasUriBuilder.buildUri(serverSettings)

    /**
     * Transport URIs are decoded with the store parser, so they must use the same eas format.
     */
    override fun decodeTransportUri(transportUri: String): ServerSettings =
            EasUriParser.parseStoreUri(transportUri)

    override fun createTransportUri(serverSettings: ServerSettings): String =
            EasUriBuilder.buildUri(serverSettings)
}
