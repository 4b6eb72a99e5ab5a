package com.pelmetia.mobile.common

import android.app.Activity
import android.os.Parcelable
import com.melletix.k9.Account
import com.melletix.k9.controller.MessageReference
import com.pelmetia.mobile.analytics.events.ServiceType
import com.pelmetia.mobile.analytics.events.SetupType
import com.pelmetia.mobile.api.dto.AppIdBundle

/**
 * Every operation takes the current Activity, so navigation always starts from a live screen.
 */
interface ActivityNavigator {
    fun openLogin(activity: Activity)
    fun openAccount(activity: Activity, account: Account)
    fun checkServerSettings(activity: Activity, account: Account, appIdBundle: AppIdBundle, enabled: Boolean)
    fun checkServerSettings(activity: Activity, account: Account, setupType: SetupType)
    fun checkServerSettings(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType)
    fun checkServerSettings(activity: Activity, account: Account, enabled: Boolean)
    /**
     * The widest setup variant; the four-argument openSetup takes fewer of these arguments.
     */
    fun openSetup(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType, forResult: Boolean, requestCode: Int)
    fun openSetup(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType)
    fun openEasSetup(activity: Activity, account: Account, email: String, username: String, password: String, forResult: Boolean, requestCode: Int)
    fun openFolder(activity: Activity, messageReference: MessageReference)
    /**
     * state may be null here.
     */
    fun openFolder(activity: Activity, messageReference: MessageReference, state: Parcelable?)
    fun closeLogin(activity: Activity)
    fun closeAccount(activity: Activity, account: Account)
    fun closeFolder(activity: Activity, messageReference: MessageReference)
    /**
     * Accepts a null state.
     */
    fun closeFolder(activity: Activity, messageReference: MessageReference, state: Parcelable?)
    fun closeFolder(activity: Activity, messageReference: MessageReference, isPending: Boolean, state: Parcelable?)
    fun showLogin(activity: Activity)
    fun showAccount(activity: Activity, account: Account?)
    fun hideLogin(activity: Activity)
    fun hideAccount(activity: Activity, account: Account)
    fun onAccountAdded(activity: Activity, account: Account)
    fun onAccountRemoved(activity: Activity, account: Account)
    fun onAccountUpdated(activity: Activity, account: Account)
    fun onAccountSelected(activity: Activity, account: Account)
}
