package com.melletix.k9.backend.eas

import android.content.Context
import com.melletix.k9.backend.api.FolderRepository
import com.melletix.k9.mail.ServerSettings
import com.melletix.k9.mail.message.MessageRetrievalListener
import com.melletix.k9.mail.oauth.AuthTokenProvider
import com.melletix.k9.protocol.eas.PolicyManager

/**
 * The EAS backend as built for an account; Google accounts log in with an OAuth token.
 */
class EasAccountBackend(
        context: Context,
        email: String,
        serverSettings: ServerSettings,
        isGmail: Boolean,
        authTokenProvider: AuthTokenProvider,
        backendStorage: FolderRepository,
        mailStore: SyncStateStore,
        messageRetrievalListener: MessageRetrievalListener,
        deviceId: String,
        policyManager: PolicyManager,
        securityLock: EasSecurityLock
) : EasBackend(
        context,
        email,
        serverSettings,
        if (isGmail) authTokenProvider else null,
        backendStorage,
        mailStore,
        messageRetrievalListener,
        deviceId,
        policyManager,
        securityLock
)
