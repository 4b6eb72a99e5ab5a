/*
 * Declares every icon resource id and text the notification code needs, so the core can build
 * notifications without reading the app's resources itself. Plain properties are fixed texts or
 * ids. The functions build texts that embed the given account name, folder name, recipient or
 * count.
 */
package com.melletix.k9.notification

/**
 * Icons and texts of the core's notifications; the app supplies them from its resources.
 */
interface NotificationResourceProvider {
    /**
     * Icons are drawable resource ids given as Int; the wear icons form their own set next to the
     * regular action icons.
     */
    val iconWarning: Int
    val iconMarkAsRead: Int
    val iconDelete: Int
    val iconReply: Int
    val iconNewMail: Int
    val iconSendingMail: Int
    val iconCheckingMail: Int
    val wearIconMarkAsRead: Int
    val wearIconDelete: Int
    val wearIconArchive: Int
    val wearIconReplyAll: Int
    val wearIconMarkAsSpam: Int

    /**
     * Read by NotificationChannelManager when it registers the messages and miscellaneous
     * channels.
     */
    val messagesChannelName: String
    val messagesChannelDescription: String
    val miscellaneousChannelName: String
    val miscellaneousChannelDescription: String

    val authenticationErrorTitle: String
    fun authenticationErrorBody(accountName: String): String
    fun certificateErrorTitle(accountName: String): String
    val certificateErrorBody: String

    val newMailTitle: String
    fun newMessagesForAccount(messageCount: Int, accountName: String): String
    fun newMessagesTitle(newMessagesCount: Int): String
    fun additionalMessages(additionalMessagesCount: Int, accountName: String): String
    val previewEncrypted: String
    val noSubject: String
    fun messageTo(recipientDisplayName: String): String
    val noSender: String

    val sendFailedTitle: String
    val sendingMailTitle: String
    fun sendingMailBody(accountName: String): String
    fun checkingMailTicker(accountName: String, folderName: String): String
    val checkingMailTitle: String
    val checkingMailSeparator: String

    val actionMarkAsRead: String
    val actionMarkAllAsRead: String
    val actionDelete: String
    val actionDeleteAll: String
    val actionReply: String
    val actionArchive: String
    val actionArchiveAll: String
    val actionMarkAsSpam: String
}
