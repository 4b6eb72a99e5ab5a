/*
 * Supplies the notification code with icon resource ids and localized text for channel names,
 * titles, bodies and action labels, all taken from the app's resources. Icon ids are fixed values
 * set at construction. Every string is a getter or function that calls the Context each time, so a
 * configuration change such as a new locale shows up on the next read. Functions with parameters
 * fill the placeholders of format strings, and newMessagesTitle picks a plural form by count.
 */
package com.pelmetia.mobile.notification

import android.content.Context
import com.melletix.k9.notification.NotificationResourceProvider
import com.melletix.pelmetia.k9.R

/**
 * The Context is used only to resolve strings and plurals when they are asked for; icon ids never
 * touch it.
 */
class AppNotificationResourceProvider(private val context: Context) : NotificationResourceProvider {

    // icons
    override val iconWarning: Int = android.R.drawable.ic_dialog_alert
    override val iconMarkAsRead: Int = R.drawable.notification_action_mark_as_read
    override val iconDelete: Int = R.drawable.ic_trash_can_dark
    override val iconReply: Int = R.drawable.ic_reply_dark
    override val iconNewMail: Int = R.drawable.notification_icon_new_mail
    /**
     * Sending and checking mail share one drawable, so the two notifications cannot be told apart
     * by icon alone.
     */
    override val iconSendingMail: Int = R.drawable.ic_notify_check_mail
    override val iconCheckingMail: Int = R.drawable.ic_notify_check_mail
    /**
     * The wear icons for mark-as-read and delete reuse the phone action drawables; only archive,
     * reply-all and spam have wear-only entries here.
     */
    override val wearIconMarkAsRead: Int = R.drawable.notification_action_mark_as_read
    override val wearIconDelete: Int = R.drawable.ic_trash_can_dark
    override val wearIconArchive: Int = R.drawable.ic_archive_dark
    override val wearIconReplyAll: Int = R.drawable.ic_reply_all_dark_24dp
    override val wearIconMarkAsSpam: Int = R.drawable.ic_alert_octagon_dark

    // notification channels
    override val messagesChannelName: String get() = context.getString(R.string.notification_channel_messages_title)
    override val messagesChannelDescription: String get() = context.getString(R.string.notification_channel_messages_description)
    override val miscellaneousChannelName: String get() = context.getString(R.string.notification_channel_miscellaneous_title)
    override val miscellaneousChannelDescription: String get() = context.getString(R.string.notification_channel_miscellaneous_description)

    // authentication and certificate error notifications
    override val authenticationErrorTitle: String get() = context.getString(R.string.notification_authentication_error_title)
    /**
     * The account name goes into the body text, while the title stays fixed.
     */
    override fun authenticationErrorBody(accountName: String): String = context.getString(
        R.string.notification_authentication_error_text, accountName)

    /**
     * Here it is the reverse of the authentication error: the account name goes into the title and
     * the body is fixed.
     */
    override fun certificateErrorTitle(accountName: String): String = context.getString(
        R.string.notification_certificate_error_title, accountName)

    override val certificateErrorBody: String get() = context.getString(R.string.notification_certificate_error_text)
    override val newMailTitle: String get() = context.getString(R.string.notification_new_title)
    /**
     * The count is a plain format argument, so unlike newMessagesTitle the wording does not change
     * between one and many messages.
     */
    override fun newMessagesForAccount(messageCount: Int, accountName: String): String =
        context.getString(R.string.notification_new_one_account_fmt, messageCount, accountName)

    /**
     * The count is passed twice, once to choose the plural form and once to fill the number in; in
     * English, 1 selects the "one" form and 5 the "other" form, and both then show their number.
     */
    override fun newMessagesTitle(newMessagesCount: Int): String =
        context.resources.getQuantityString(R.plurals.notification_new_messages_title, newMessagesCount,
            newMessagesCount)

    /**
     * The return type is inferred as String from getString.
     */
    override fun additionalMessages(additionalMessagesCount: Int, accountName: String) = context.getString(
        R.string.notification_additional_messages, additionalMessagesCount, accountName)

    override val previewEncrypted: String get() = context.getString(R.string.preview_encrypted)
    override val noSubject: String get() = context.getString(R.string.general_no_subject)
    override fun messageTo(recipientDisplayName: String): String =
        context.getString(R.string.message_to_fmt, recipientDisplayName)

    override val noSender: String get() = context.getString(R.string.general_no_sender)
    override val sendFailedTitle: String get() = context.getString(R.string.send_failure_subject)
    override val sendingMailTitle: String get() = context.getString(R.string.notification_bg_send_title)
    override fun sendingMailBody(accountName: String): String =
        context.getString(R.string.notification_bg_send_ticker, accountName)

    /**
     * Arguments go in account then folder order, and the resource's placeholders must follow that
     * order.
     */
    override fun checkingMailTicker(accountName: String, folderName: String): String = context.getString(
        R.string.notification_bg_sync_ticker, accountName, folderName)

    override val checkingMailTitle: String get() = context.getString(R.string.notification_bg_sync_title)
    override val checkingMailSeparator: String get() = context.getString(R.string.notification_bg_title_separator)

    // notification actions
    override val actionMarkAsRead: String get() = context.getString(R.string.notification_action_mark_as_read)
    override val actionMarkAllAsRead: String get() = context.getString(R.string.notification_action_mark_all_as_read)
    override val actionDelete: String get() = context.getString(R.string.notification_action_delete)
    override val actionDeleteAll: String get() = context.getString(R.string.notification_action_delete_all)
    override val actionReply: String get() = context.getString(R.string.notification_action_reply)
    override val actionArchive: String get() = context.getString(R.string.notification_action_archive)
    override val actionArchiveAll: String get() = context.getString(R.string.notification_action_archive_all)
    /**
     * The label comes from notification_action_spam, the same resource family as the other action
     * labels.
     */
    override val actionMarkAsSpam: String get() = context.getString(R.string.notification_action_spam)

}
