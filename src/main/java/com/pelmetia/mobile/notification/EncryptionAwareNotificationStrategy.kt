/*
 * Decides whether a newly synced message should raise a new-mail notification. The checks run in
 * order: account-wide gates (a named account, quiet time, the notify setting, an unseen and not
 * old message), then folder notify and sync class mismatches, then the secure-only filter, then
 * special folders, and last the own-identity and contacts-only rules. The secure-only filter loads
 * the account's stored settings. Only when that setting is on does it build a security store and
 * look the message up.
 */
package com.pelmetia.mobile.notification

import com.melletix.k9.Account
import com.melletix.k9.K9
import com.melletix.k9.helper.Contacts
import com.melletix.k9.mail.Flag
import com.melletix.k9.mail.Message
import com.melletix.k9.mailstore.LocalFolder
import com.melletix.k9.notification.NotificationStrategy
import com.pelmetia.mobile.account.PelmetiaSettingsRepository
import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.mailstore.MessageSecurityStoreFactory

/**
 * Implements NotificationStrategy and also considers the encryption status of a message in filtering:
 * when encryption is enabled for the account, only encrypted messages are notified about.
 */
class EncryptionAwareNotificationStrategy(private val contacts: Contacts, private val pelmetiaSettingsRepository: PelmetiaSettingsRepository, private val securityStoreFactory: MessageSecurityStoreFactory) : NotificationStrategy  {

    override fun shouldNotifyForMessage(
        account: Account, localFolder: LocalFolder, message: Message, isOldMessage: Boolean): Boolean {
        // Quiet time blocks a notification only when notifications during quiet time are turned
        // off.
        if (account.getName() != null &&
            (!K9.isQuietTime() || K9.isNotificationDuringQuietTimeEnabled()) &&
            account.isNotifyNewMail() &&
            !message.isSet(Flag.SEEN) &&
            !isOldMessage) {

            val accountNotifyNewMailMode = account.getFolderNotifyNewMailMode()
            val accountNotifySyncMode = account.getFolderSyncMode()
            val folderNotifyNewMailMode = localFolder.getNotifyClass()
            val folderNotifySyncMode = localFolder.getSyncClass()

            // Because || short-circuits, the settings repository is read only when both folder
            // modes match, and the security store is queried only when secure-only mode is on.
            val ignoreMessage = (LocalFolder.isModeMismatch(accountNotifyNewMailMode, folderNotifyNewMailMode)
                    || LocalFolder.isModeMismatch(accountNotifySyncMode, folderNotifySyncMode)
                    || (isEncryptionEnabled(account) && !isEncryptedMessage(account, message)))
            if (ignoreMessage) {
                return false
            }

            // no notification for messages in the special folders, unless the folder is the inbox
            val folder = message.getFolder()
            // A message with no folder skips the special-folder check entirely.
            if (folder != null) {
                val folderServerId = folder.getServerId()
                // A folder whose id equals the inbox id is always notified, even if the same id is
                // also set as trash, drafts, spam or sent.
                if (folderServerId != account.getInboxFolder() &&
                    (folderServerId == account.getTrashFolder()
                            || folderServerId == account.getDraftsFolder()
                            || folderServerId == account.getSpamFolder()
                            || folderServerId == account.getSentFolder())) {
                    return false
                }
            }

            // A message from one of the account's own identities needs notify-self turned on, and
            // with contacts-only mode the From addresses must pass contacts.isAnyInContacts.
            return (!account.isAnIdentity(message.getFrom()) || account.isNotifySelfNewMail())
                    && (!account.isNotifyContactsMailOnly() || contacts.isAnyInContacts(message.getFrom()))
        }
        return false
    }

    /**
     * Returns the account's notify-secure-messages-only setting, loaded by UUID from the
     * repository on every call.
     */
    private fun isEncryptionEnabled(account: Account): Boolean {
        val uuid = account.getUuid()
        val pelmetiaSettings = pelmetiaSettingsRepository.loadSettings(uuid)
        return pelmetiaSettings.isNotifySecureMessagesOnly
    }

    private fun isEncryptedMessage(account: Account, message: Message) : Boolean {
        // A message without a folder cannot be looked up, so it counts as not encrypted.
        val folderId = message.getFolder()?.getServerId() ?: return false
        // The message uid is passed to the security store as its database id, together with the
        // folder server id.
        val messageDatabaseId = message.getUid()
        return try {
            securityStoreFactory.createSecurityStore(account)
                .getSecurityInfo(folderId, messageDatabaseId)
                .containsSecureMessages
        } catch (e: java.lang.IllegalStateException) {
            // An IllegalStateException from the lookup is logged and counts as not encrypted, so
            // in secure-only mode the message gets no notification; other exceptions are not
            // caught here.
            CrashReporter.getInstance().logException("Error while fetching message from database", e)
            return false
        }
    }

}
