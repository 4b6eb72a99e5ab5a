/*
 * Bundles the IMAP and SMTP server settings found during setup with localized default names for
 * the drafts, archive, spam, sent and trash folders. Results are built through the two companion
 * factories, which fill the folder names identically and differ in nullability of settings and in
 * isSuitableForAutomaticSetup. Folder names come from string resources through a Context taken
 * from DI when the companion is first touched, so the container must be ready before either
 * factory is called.
 */
package com.pelmetia.mobile.setup.imap.discover

import android.content.Context
import com.melletix.k9.DI
import com.melletix.k9.mail.ServerSettings
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.analytics.events.SetupType

data class ImapSmtpDiscoveryResult(
    val imapServerSettings: ServerSettings?,
    val smtpServerSettings: ServerSettings?,
    val draftsFolder: String?,
    val archiveFolder: String?,
    val spamFolder: String?,
    val sentFolder: String?,
    val trashFolder: String?,
    val isGoogleDomain: Boolean = false,
    val isSuitableForAutomaticSetup: Boolean,
    val setupType: SetupType
) {
    /**
     * Derived from nullability alone, so a manual-setup result may report false here or for SMTP.
     */
    val hasImapServerSettings: Boolean
        get() = imapServerSettings != null
    val hasSmtpServerSettings: Boolean
        get() = smtpServerSettings != null

    companion object {
        /**
         * Read once, when the companion is first used, so DI.get() must already return a usable
         * Context by then.
         */
        private val context: Context = DI.get()

        /**
         * Takes non-null settings, so its result always reports both hasImapServerSettings and
         * hasSmtpServerSettings as true and is marked suitable for automatic setup.
         */
        @JvmStatic
        fun createForAutomaticSetup(
            setupType: SetupType,
            imapServerSettings: ServerSettings,
            smtpServerSettings: ServerSettings
        ): ImapSmtpDiscoveryResult {
            return ImapSmtpDiscoveryResult(
                imapServerSettings,
                smtpServerSettings,
                getDraftsFolderName(),
                getArchiveFolderName(),
                getSpamFolderName(),
                getSentFolderName(),
                getTrashFolderName(),
                setupType = setupType,
                isSuitableForAutomaticSetup = true
            )
        }

        /**
         * Either settings argument may be null; the result is marked unsuitable for automatic
         * setup, and like the automatic factory it leaves isGoogleDomain false.
         */
        @JvmStatic
        fun createForManualSetup(
            setupType: SetupType,
            imapServerSettings: ServerSettings?,
            smtpServerSettings: ServerSettings?
        ): ImapSmtpDiscoveryResult {
            return ImapSmtpDiscoveryResult(
                imapServerSettings,
                smtpServerSettings,
                getDraftsFolderName(),
                getArchiveFolderName(),
                getSpamFolderName(),
                getSentFolderName(),
                getTrashFolderName(),
                setupType = setupType,
                isSuitableForAutomaticSetup = false
            )
        }

        /**
         * Each folder-name helper reads its string resource anew on every call rather than caching
         * it.
         */
        private fun getDraftsFolderName(): String {
            return context.getString(R.string.special_mailbox_name_drafts)
        }

        private fun getArchiveFolderName(): String {
            return context.getString(R.string.special_mailbox_name_archive)
        }

        private fun getSpamFolderName(): String {
            return context.getString(R.string.special_mailbox_name_spam)
        }

        private fun getSentFolderName(): String {
            return context.getString(R.string.special_mailbox_name_sent)
        }

        private fun getTrashFolderName(): String {
            return context.getString(R.string.special_mailbox_name_trash)
        }
    }
}
