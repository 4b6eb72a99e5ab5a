/*
 * Implements ActivityNavigator by turning each navigation request into an activity launch, a toast
 * or an external view intent. Most methods hand their arguments unchanged to a static starter on
 * the target activity or composer; a few build the Intent themselves and call startActivity on the
 * given activity. The only state is the injected Preferences, which is read only when opening the
 * default inbox. Server checks and the activation steps all go through
 * CheckServerSettingsActivity, each with its own entry point.
 */
package com.pelmetia.mobile.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast

import com.melletix.k9.Account
import com.melletix.k9.Preferences
import com.melletix.k9.controller.MessageReference
import com.melletix.k9.search.MessageSearch
import com.pelmetia.mobile.about.ui.AboutActivity
import com.pelmetia.mobile.account.ui.AccountSettingsActivity
import com.pelmetia.mobile.account.ui.AccountSetupComposition
import com.pelmetia.mobile.analytics.events.ServiceType
import com.pelmetia.mobile.analytics.events.SetupType
import com.pelmetia.mobile.api.dto.AppIdBundle
import com.pelmetia.mobile.common.ActivityNavigator
import com.pelmetia.mobile.messages.compose.MessageComposer
import com.pelmetia.mobile.messages.messagelist.ui.MessageListActivity
import com.pelmetia.mobile.setup.AccountCreationActivity
import com.pelmetia.mobile.setup.CheckServerSettingsActivity
import com.pelmetia.mobile.setup.eas.EasServerSettingsActivity
import com.pelmetia.mobile.setup.imap.ImapServerSettingsActivity
import com.pelmetia.mobile.setup.imap.SmtpServerSettingsActivity

/**
 * Preferences is kept only to look up the default account in openDefaultInbox; every other method
 * works only from its own arguments.
 */
class AppNavigator(private val preferences: Preferences) : ActivityNavigator {

    /**
     * Also the fallback target of openDefaultInbox when no default account exists.
     */
    override fun openLogin(activity: Activity) {
        AccountCreationActivity.start(activity)
    }

    override fun openImapSetup(
        activity: Activity,
        account: Account,
        setupType: SetupType,
        serviceType: ServiceType,
        manualSetupFallback: Boolean,
        requestCode: Int
    ) {
        // This variant carries result parameters and opens IMAP settings. openSmtpSetup opens SMTP
        // settings instead.
        ImapServerSettingsActivity.launch(activity, account, setupType, serviceType, manualSetupFallback, requestCode)
    }

    override fun openSmtpSetup(
        activity: Activity,
        account: Account,
        setupType: SetupType,
        serviceType: ServiceType
    ) {
        SmtpServerSettingsActivity.start(activity, account, setupType, serviceType)
    }

    /**
     * The credentials, automaticSetupFailed and requestCode are all passed straight through to the
     * EAS settings screen's create mode.
     */
    override fun openEasSetup(
        activity: Activity,
        account: Account,
        email: String,
        username: String,
        password: String,
        automaticSetupFailed: Boolean,
        requestCode: Int
    ) {
        EasServerSettingsActivity.startForCreate(activity, account, email, username, password, automaticSetupFailed, requestCode)
    }

    /**
     * The generic check and the EAS check open the same activity through different starters; the
     * EAS one takes no ServiceType.
     */
    override fun checkServerSettings(
        activity: Activity,
        account: Account,
        setupType: SetupType,
        serviceType: ServiceType
    ) {
        CheckServerSettingsActivity.startCheck(activity, account, setupType, serviceType)
    }

    override fun checkEasSettings(activity: Activity, account: Account, setupType: SetupType) {
        CheckServerSettingsActivity.startEasCheck(activity, account, setupType)
    }

    /**
     * Resuming, setting up and retrying activation also reuse CheckServerSettingsActivity; the
     * pending AppIdBundle and isSetup are forwarded unchanged.
     */
    override fun resumePendingActivation(
        activity: Activity,
        account: Account,
        pendingAppIdBundle: AppIdBundle,
        isSetup: Boolean
    ) {
        CheckServerSettingsActivity.startPendingActivation(activity, account, pendingAppIdBundle, isSetup)
    }

    override fun openActivationSetup(activity: Activity, account: Account) {
        CheckServerSettingsActivity.startActivationSetup(activity, account)
    }

    override fun retryActivation(activity: Activity, account: Account, isSetup: Boolean) {
        CheckServerSettingsActivity.startRetryActivation(activity, account, isSetup)
    }

    /**
     * A single message is shown inside MessageListActivity, using an intent built by that activity
     * from the reference.
     */
    override fun openMessage(activity: Activity, messageReference: MessageReference) {
        val intent = MessageListActivity.createMessageIntent(activity, messageReference)
        activity.startActivity(intent)
    }

    override fun openDashboard(activity: Activity) {
        // ACTION_VIEW with a web URI hands the page to whichever external app handles such links,
        // such as a browser, rather than to a screen of this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/dashboard"))
        activity.startActivity(intent)
    }

    override fun openAbout(activity: Activity) {
        val intent = Intent(activity, AboutActivity::class.java)
        activity.startActivity(intent)
    }

    override fun openDefaultInbox(activity: Activity) {
        val account = preferences.defaultAccount
        // With no default account, this line opens login and the next one returns, so openInbox
        // never gets null; when an account exists, both lines do nothing.
        account ?: openLogin(activity)
        account ?: return
        openInbox(activity, account)
    }

    override fun openInbox(activity: Activity, account: Account) {
        // The search is narrowed to this account's uuid and to its inbox folder name, so mail from
        // other accounts or folders is left out.
        val search = MessageSearch(account.uuid)
        search.addAccountUuid(account.uuid)
        search.addAllowedFolder(account.inboxFolderName)

        MessageListActivity.displaySearch(activity, search, false, false)
    }

    override fun showNotImplemented(activity: Activity, messageReference: MessageReference) {
        Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_SHORT).show()
    }

    /**
     * The optional Parcelable state may be null and is passed to the composer as is, here and in
     * both reply variants.
     */
    override fun forwardMessage(activity: Activity, messageReference: MessageReference, state: Parcelable?) {
        MessageComposer.forward(activity, messageReference, state)
    }

    override fun replyToMessage(activity: Activity, messageReference: MessageReference, state: Parcelable?) {
        MessageComposer.reply(activity, messageReference, state)
    }

    override fun replyToMessage(
        activity: Activity,
        messageReference: MessageReference,
        replyAll: Boolean,
        state: Parcelable?
    ) {
        // Like the reply above, but also passes replyAll through to the composer.
        MessageComposer.reply(activity, messageReference, replyAll, state)
    }

    /**
     * A null account is allowed here and passed on unchanged to the composer.
     */
    override fun composeMessage(activity: Activity, account: Account?) {
        MessageComposer.compose(activity, account)
    }

    override fun editEasSettings(activity: Activity, account: Account) {
        EasServerSettingsActivity.startForEdit(activity, account)
    }

    override fun editCompositionSettings(activity: Activity, account: Account) {
        AccountSetupComposition.start(activity, account)
    }

    /**
     * IMAP and SMTP editing build an edit intent and start it with plain startActivity, so no
     * result comes back to the calling activity.
     */
    override fun editImapSettings(activity: Activity, account: Account) {
        val intent = ImapServerSettingsActivity.createEditIntent(activity, account)
        activity.startActivity(intent)
    }

    override fun editSmtpSettings(activity: Activity, account: Account) {
        val intent = SmtpServerSettingsActivity.createEditIntent(activity, account)
        activity.startActivity(intent)
    }

    override fun openAccountSettings(activity: Activity, account: Account) {
        AccountSettingsActivity.start(activity, account)
    }

}
