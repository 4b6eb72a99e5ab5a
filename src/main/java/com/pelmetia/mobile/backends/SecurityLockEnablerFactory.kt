/*
 * Builds one SecurityLockEnabler per account from the shared settings repository and notifier, so
 * EasBackend needs only the account to get a lock bound to it.
 */
package com.pelmetia.mobile.backends

import com.melletix.k9.Account
import com.pelmetia.mobile.account.PelmetiaSettingsRepository
import com.pelmetia.mobile.notification.SecurityUpdateNotifier

class SecurityLockEnablerFactory(
        private val pelmetiaSettingsRepository: PelmetiaSettingsRepository,
        private val securityUpdateNotifier: SecurityUpdateNotifier
) {
    fun createEnabler(account: Account) = SecurityLockEnabler(
            pelmetiaSettingsRepository,
            securityUpdateNotifier,
            account
    )
}
