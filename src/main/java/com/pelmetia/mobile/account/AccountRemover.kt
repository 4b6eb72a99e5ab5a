/*
 * Deletes an account in a fixed order: the controller first, then the stored settings for the
 * account uuid, then the uuid from AuthPreferences. Nothing is undone if a later step throws, and
 * each step is keyed only by the account uuid.
 */
package com.pelmetia.mobile.account

import android.content.Context
import com.melletix.k9.Account
import com.melletix.k9.controller.MessagingController
import com.pelmetia.mobile.auth.AuthPreferences

/**
 * Removes an account: its mail data and registry entry (through the controller), its stored
 * Pelmetia settings and its locked server settings.
 */
class AccountRemover(
    private val messagingController: MessagingController,
    private val pelmetiaSettingsRepository: PelmetiaSettingsRepository,
    private val context: Context
) {
    fun removeAccount(account: Account) {
        messagingController.deleteAccount(account)
        pelmetiaSettingsRepository.deleteSettings(account.uuid)
        // A new AuthPreferences is built from the context on every call rather than held.
        AuthPreferences(context).removeAccountUuid(account.uuid)
    }
}
