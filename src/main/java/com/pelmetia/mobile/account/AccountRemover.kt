package com.pelmetia.mobile.account

import com.melletix.k9.Account
import com.melletix.k9.Preferences
import com.melletix.k9.controller.MessagingController

/**
 * Removes an account: its mail data, its registry entry and its stored Pelmetia settings.
 */
class AccountRemover(
    private val messagingController: MessagingController,
    private val preferences: Preferences,
    private val pelmetiaSettingsRepository: PelmetiaSettingsRepository
) {
    fun removeAccount(account: Account) {
        messagingController.deleteAccount(account)
        preferences.deleteAccount(account)
        pelmetiaSettingsRepository.deleteSettings(account.uuid)
    }
}
