package com.pelmetia.mobile.common

import android.app.Activity
import android.os.Parcelable
import com.melletix.k9.Account
import com.melletix.k9.controller.FolderReference
import com.pelmetia.mobile.analytics.events.ServiceType
import com.pelmetia.mobile.analytics.events.SetupType
import com.pelmetia.mobile.api.dto.AppIdBundle

/**
 * Every operation takes the current Activity, so navigation always starts from a live screen.
 */
interface ActivityNavigator {
    fun openLogin(activity: Activity)
    fun openAccount(activity: Activity, account: Account)
    fun openAppIdSetup(activity: Activity, account: Account, appIdBundle: AppIdBundle, skipSetupAppId: Boolean)
    fun openSetup(activity: Activity, account: Account, setupType: SetupType)
    fun openSetupForService(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType)
    /**
     * The widest setup variant; openSetup and openSetupForService take fewer of these arguments.
     */
    fun openSetupWithOptions(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType, isFromWizard: Boolean, requestCode: Int)
    fun openServerSetup(activity: Activity, account: Account, userName: String, email: String, incomingUri: String, isNewAccount: Boolean, requestCode: Int)
    fun openAccountOptions(activity: Activity, account: Account, resetFlags: Boolean)
    fun openFolder(activity: Activity, folder: FolderReference)
    fun openFolderWithState(activity: Activity, folder: FolderReference, parcelable: Parcelable)
    /**
     * state may be null here, while openFolderWithState requires a non-null Parcelable.
     */
    fun openFolderWithOptions(activity: Activity, folder: FolderReference, ignoreLastMessageViewed: Boolean, state: Parcelable?)
    fun closeLogin(activity: Activity)
    fun closeAccount(activity: Activity, account: Account)
    fun closeSetupForService(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType)
    fun closeFolder(activity: Activity, folder: FolderReference)
    /**
     * Accepts a null state, unlike openFolderWithState.
     */
    fun closeFolderWithState(activity: Activity, folder: FolderReference, state: Parcelable?)
    fun showLogin(activity: Activity)
    fun showAccount(activity: Activity, account: Account)
    fun hideLogin(activity: Activity)
    fun hideAccount(activity: Activity, account: Account)
    fun onAccountAdded(activity: Activity, account: Account)
    fun onAccountRemoved(activity: Activity, account: Account)
    fun onAccountUpdated(activity: Activity, account: Account)
    fun onAccountSelected(activity: Activity, account: Account)
}
