/*
 * Declares the screen transitions that callers start from a given Activity, so they navigate
 * through this contract without referring to the target screens. Setup, activation, message, inbox
 * and settings screens each get their own entry point.
 */
package com.pelmetia.mobile.common

import android.app.Activity
import android.os.Parcelable
import com.melletix.k9.Account
import com.melletix.k9.controller.MessageReference
import com.pelmetia.mobile.analytics.events.ServiceType
import com.pelmetia.mobile.analytics.events.SetupType
import com.pelmetia.mobile.api.dto.AppIdBundle

interface ActivityNavigator {
    fun openLogin(activity: Activity)
    fun openActivationSetup(activity: Activity, account: Account)
    /**
     * Unlike retryActivation, this call also carries an AppIdBundle to resume with; both take the
     * isSetup flag.
     */
    fun resumePendingActivation(activity: Activity, account: Account, appIdBundle: AppIdBundle, isSetup: Boolean)
    fun checkEasSettings(activity: Activity, account: Account, setupType: SetupType)
    fun checkServerSettings(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType)
    fun retryActivation(activity: Activity, account: Account, isSetup: Boolean)
    /**
     * The widest setup variant; openSmtpSetup takes fewer of these arguments.
     */
    fun openImapSetup(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType, manualSetupFallback: Boolean, requestCode: Int)
    fun openSmtpSetup(activity: Activity, account: Account, setupType: SetupType, serviceType: ServiceType)
    /**
     * Unlike the other setup calls, this one gets the email, username and password as plain
     * strings, plus a flag saying whether automatic setup failed and a requestCode.
     */
    fun openEasSetup(activity: Activity, account: Account, email: String, username: String, password: String, automaticSetupFailed: Boolean, requestCode: Int)
    fun openMessage(activity: Activity, messageReference: MessageReference)
    /**
     * state may be null here.
     */
    fun forwardMessage(activity: Activity, messageReference: MessageReference, state: Parcelable?)
    /**
     * Takes no account, whereas openInbox names the account whose inbox to show.
     */
    fun openDefaultInbox(activity: Activity)
    fun openInbox(activity: Activity, account: Account)
    /**
     * Takes only a message reference, not an account.
     */
    fun showNotImplemented(activity: Activity, messageReference: MessageReference)
    /**
     * Accepts a null state.
     */
    fun replyToMessage(activity: Activity, messageReference: MessageReference, state: Parcelable?)
    /**
     * The overload above has no replyAll flag; this one lets the caller choose between replying to
     * the sender and replying to all.
     */
    fun replyToMessage(activity: Activity, messageReference: MessageReference, replyAll: Boolean, state: Parcelable?)
    fun openDashboard(activity: Activity)
    /**
     * The account is nullable here, unlike in the inbox and settings calls.
     */
    fun composeMessage(activity: Activity, account: Account?)
    fun openAbout(activity: Activity)
    fun editEasSettings(activity: Activity, account: Account)
    fun editCompositionSettings(activity: Activity, account: Account)
    fun editImapSettings(activity: Activity, account: Account)
    fun editSmtpSettings(activity: Activity, account: Account)
    fun openAccountSettings(activity: Activity, account: Account)
}
