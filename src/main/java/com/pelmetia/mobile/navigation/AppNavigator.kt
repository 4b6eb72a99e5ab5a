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
 * Maps each navigator call to a screen. Preferences are read only to find the default account.
 */
class AppNavigator(private val preferences: Preferences) : ActivityNavigator {

    override fun openLogin(activity: Activity) {
        AccountCreationActivity.start(activity)
    }

    override fun openSetup(
        activity: Activity,
        account: Account,
        setupType: SetupType,
        serviceType: ServiceType,
        forResult: Boolean,
        requestCode: Int
    ) {
        // This overload carries result parameters and opens IMAP settings. The four-argument
        // overload opens SMTP settings instead.
        ImapServerSettingsActivity.launch(activity, account, setupType, serviceType, forResult, requestCode)
    }

    override fun openSetup(
        activity: Activity,
        account: Account,
        setupType: SetupType,
        serviceType: ServiceType
    ) {
        SmtpServerSettingsActivity.start(activity, account, setupType, serviceType)
    }

    override fun openEasSetup(
        activity: Activity,
        account: Account,
        email: String,
        username: String,
        password: String,
        forResult: Boolean,
        requestCode: Int
    ) {
        // Credentials are passed straight into the EAS settings screen.
        EasServerSettingsActivity.startForCreate(activity, account, email, username, password, forResult, requestCode)
    }

    override fun checkServerSettings(
        activity: Activity,
        account: Account,
        setupType: SetupType,
        serviceType: ServiceType
    ) {
        CheckServerSettingsActivity.startCheck(activity, account, setupType, serviceType)
    }

    override fun checkServerSettings(activity: Activity, account: Account, setupType: SetupType) {
        CheckServerSettingsActivity.startEasCheck(activity, account, setupType)
    }

    override fun checkServerSettings(
        activity: Activity,
        account: Account,
        pendingAppIdBundle: AppIdBundle,
        enabled: Boolean
    ) {
        CheckServerSettingsActivity.startPendingActivation(activity, account, pendingAppIdBundle, enabled)
    }

    override fun openAccount(activity: Activity, account: Account) {
        // Goes through activation setup in CheckServerSettingsActivity rather than opening a
        // message list.
        CheckServerSettingsActivity.startActivationSetup(activity, account)
    }

    override fun checkServerSettings(activity: Activity, account: Account, enabled: Boolean) {
        CheckServerSettingsActivity.startRetryActivation(activity, account, enabled)
    }

    override fun openFolder(activity: Activity, messageReference: MessageReference) {
        val intent = MessageListActivity.createMessageIntent(activity, messageReference)
        activity.startActivity(intent)
    }

    override fun showLogin(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/dashboard"))
        activity.startActivity(intent)
    }

    override fun hideLogin(activity: Activity) {
        val intent = Intent(activity, AboutActivity::class.java)
        activity.startActivity(intent)
    }

    override fun closeLogin(activity: Activity) {
        val account = preferences.defaultAccount
        // With no default account, account creation is opened and nothing else happens. Otherwise
        // the default account's inbox is shown.
        account ?: openLogin(activity)
        account ?: return
        closeAccount(activity, account)
    }

    override fun closeAccount(activity: Activity, account: Account) {
        // The search is keyed by the account uuid and limited to that account's inbox folder.
        val search = MessageSearch(account.uuid)
        search.addAccountUuid(account.uuid)
        search.addAllowedFolder(account.inboxFolderName)

        MessageListActivity.displaySearch(activity, search, false, false)
    }

    override fun closeFolder(activity: Activity, messageReference: MessageReference) {
        Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_SHORT).show()
    }

    override fun openFolder(activity: Activity, messageReference: MessageReference, state: Parcelable?) {
        // Forwards the referenced message. A null state starts the composer without restored
        // state.
        MessageComposer.forward(activity, messageReference, state)
    }

    override fun closeFolder(activity: Activity, messageReference: MessageReference, state: Parcelable?) {
        // Replies to the referenced message, handing any saved state to the composer.
        MessageComposer.reply(activity, messageReference, state)
    }

    override fun closeFolder(
        activity: Activity,
        messageReference: MessageReference,
        isPending: Boolean,
        state: Parcelable?
    ) {
        // Like the reply above, but also passes isPending through to the composer.
        MessageComposer.reply(activity, messageReference, isPending, state)
    }

    override fun showAccount(activity: Activity, account: Account?) {
        // The account may be null and is passed through to compose unchanged.
        MessageComposer.compose(activity, account)
    }

    override fun hideAccount(activity: Activity, account: Account) {
        // Opens the EAS settings for this existing account through startEdit.
        EasServerSettingsActivity.startForEdit(activity, account)
    }

    override fun onAccountAdded(activity: Activity, account: Account) {
        AccountSetupComposition.start(activity, account)
    }

    override fun onAccountRemoved(activity: Activity, account: Account) {
        // Opens the IMAP settings for this account through its edit intent.
        val intent = ImapServerSettingsActivity.createEditIntent(activity, account)
        activity.startActivity(intent)
    }

    override fun onAccountUpdated(activity: Activity, account: Account) {
        // Opens the SMTP settings for this account through its edit intent.
        val intent = SmtpServerSettingsActivity.createEditIntent(activity, account)
        activity.startActivity(intent)
    }

    override fun onAccountSelected(activity: Activity, account: Account) {
        AccountSettingsActivity.start(activity, account)
    }

}
