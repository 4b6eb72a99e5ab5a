/*
 * Builds each notification from the message and posts it under the id the NotificationIdProvider
 * returns for the account. Posting again under an id that is already shown replaces that
 * notification instead of adding a second one.
 */
package com.pelmetia.mobile.notification

import android.app.PendingIntent
import android.support.v4.app.NotificationCompat
import com.melletix.k9.Account
import com.melletix.k9.DI
import com.melletix.k9.mailstore.LocalMessage
import com.melletix.k9.message.extractors.PreviewResult
import com.melletix.k9.notification.NotificationChannelManager
import com.melletix.k9.notification.NotificationCreator
import com.melletix.k9.notification.NotificationHelper
import com.melletix.k9.notification.NotificationResourceProvider

/**
 * Shows one new-mail notification per account on the messages channel: the newest message's
 * sender and subject, its preview (or the "encrypted" text for a secure message), and the account's
 * unread count. Tapping it opens the app; reading the mail clears it.
 */
class PelmetiaNotificationCreator(private val notificationHelper: NotificationHelper) : NotificationCreator {

    private val context = notificationHelper.context
    private val resources: NotificationResourceProvider = DI.get()
    private val notificationIdProvider: NotificationIdProvider = DI.get()

    override fun addNewMailNotification(account: Account, message: LocalMessage, unreadMessageCount: Int) {
        val sender = message.from?.firstOrNull()
        // Falls back from the sender's display name to its address, then to the no-sender text.
        // For example, a message with no From address gets noSender.
        val senderName = sender?.personal ?: sender?.address ?: resources.noSender
        val subject = message.subject ?: resources.noSubject
        // Only TEXT previews show message text. ENCRYPTED shows a fixed text, and every other type
        // shows nothing.
        val preview = when (message.previewType) {
            PreviewResult.PreviewType.ENCRYPTED -> resources.previewEncrypted
            PreviewResult.PreviewType.TEXT -> message.preview
            else -> null
        }

        // Null when the package has no launch activity; the notification then has no tap action.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = notificationHelper.createNotificationBuilder(
            account, NotificationChannelManager.ChannelType.MESSAGES).run {
            setSmallIcon(resources.iconNewMail)
            setWhen(System.currentTimeMillis())
            setContentTitle(senderName)
            setContentText(subject)
            // Uses the account's description, or its address when no description is set.
            setSubText(account.description ?: account.email)
            setNumber(unreadMessageCount)
            setStyle(NotificationCompat.BigTextStyle().bigText(
                if (preview.isNullOrEmpty()) subject else subject + "\n" + preview))
            setAutoCancel(true)
            if (openApp != null) {
                // The same id serves as the request code, so each account keeps one pending
                // intent, which FLAG_UPDATE_CURRENT updates in place.
                setContentIntent(PendingIntent.getActivity(context, newMailNotificationId(account), openApp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            build()
        }
        notificationHelper.notificationManager.notify(newMailNotificationId(account), notification)
    }

    private fun newMailNotificationId(account: Account): Int = notificationIdProvider.getNewMailNotificationId(account)
}
