/*
 * Turns on the security lock for one account when the eas backend calls enable. enable saves the
 * flag in the account's settings, shows a security update notification and then posts
 * SecurityLockEvent on the default EventBus.
 */
package com.pelmetia.mobile.backends

import com.melletix.k9.Account
import com.melletix.k9.backend.eas.EasSecurityLock
import com.pelmetia.mobile.account.PelmetiaSettingsRepository
import com.pelmetia.mobile.events.SecurityLockEvent
import com.pelmetia.mobile.notification.SecurityUpdateNotifier
import de.greenrobot.event.EventBus

class SecurityLockEnabler(
        private val pelmetiaSettingsRepository: PelmetiaSettingsRepository,
        private val securityUpdateNotifier: SecurityUpdateNotifier,
        private val account: Account
) : EasSecurityLock {

    override fun enable() {
        enableSecurityLockSetting()
        notifyAccount()
        postSecurityLockEvent()
    }

    private fun enableSecurityLockSetting() {
        // The flag is stored under the account's UUID, so each account's lock is kept separately.
        pelmetiaSettingsRepository.setSecurityLock(account.uuid, true)
    }

    private fun notifyAccount() {
        securityUpdateNotifier.showSecurityUpdateNotification(account)
    }

    private fun postSecurityLockEvent() {
        EventBus.getDefault().post(SecurityLockEvent.INSTANCE)
    }
}
