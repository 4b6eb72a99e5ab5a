/*
 * Handles device-admin callbacks: it shows a warning before admin rights are removed, and once
 * they are gone it posts a mail-wipe event and passes the default account to the messaging
 * controller. Dependencies are injected lazily from Koin.
 */
package com.pelmetia.mobile.deviceadmin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.melletix.k9.Preferences
import com.melletix.k9.controller.MessagingController
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.events.MailWipeEvent
import de.greenrobot.event.EventBus
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PolicyAdmin : DeviceAdminReceiver(), KoinComponent {
    private val preferences: Preferences by inject()
    private val messagingController: MessagingController by inject()

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        return context.getString(R.string.disable_admin_warning)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        val account = preferences.defaultAccount
        // With no default account, disabling does nothing; otherwise the wipe event is posted
        // before the controller is told.
        if (account != null) {
            postAdminDisabledEvent()
            messagingController.handleDeviceAdminDisabled(account)
        }
    }

    private fun postAdminDisabledEvent() {
        EventBus.getDefault().post(MailWipeEvent())
    }
}
