/*
 * Posts and cancels a per-account notification that opens SecurityUpdateActivity for that account.
 * Both methods take the account's alert id from the provider. Dismiss therefore cancels exactly
 * what show posted, and showing again replaces the earlier notification.
 */
package com.pelmetia.mobile.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.melletix.k9.Account
import com.melletix.k9.notification.NotificationChannelManager
import com.melletix.k9.notification.NotificationHelper
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.messages.security_update.SecurityUpdateActivity

/**
 * Shows and dismisses the notification asking the user to install a security update of the app.
 */
class SecurityUpdateNotifier(
    private val context: Context,
    private val notificationHelper: NotificationHelper,
    private val notificationsIdProvider: NotificationIdProvider) {

    fun showSecurityUpdateNotification(account: Account) {

        val notificationId = notificationsIdProvider.getAlertNotificationId(account)
        val notification = notificationHelper.createNotificationBuilder(
            account, NotificationChannelManager.ChannelType.MISCELLANEOUS).run {

            // The platform's alert icon is used here instead of the app's notification icons.
            setSmallIcon(android.R.drawable.ic_dialog_alert)
            setWhen(System.currentTimeMillis())
            setContentTitle(context.getString(R.string.security_update_title))
            val contentText = context.getString(
                R.string.security_update_required_format, account.getDescription())

            setContentText(contentText)
            // BigTextStyle shows the full text when the notification is expanded, where the plain
            // content text may be cut short.
            setStyle(NotificationCompat.BigTextStyle().bigText(contentText))

            val activityIntent: Intent = SecurityUpdateActivity.newIntent(context, account)
            // The notification id also serves as the PendingIntent request code, so intents for
            // different alert ids are kept apart instead of replacing each other. FLAG_IMMUTABLE
            // stops other apps from changing the intent.
            setContentIntent(PendingIntent.getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_IMMUTABLE))

            build()
        }

        notificationHelper.getNotificationManager().notify(notificationId, notification)
    }

    fun dismissSecurityUpdateNotification(account: Account) {
        // This needs the same provider mapping as show, or it cancels a different id.
        notificationHelper.getNotificationManager().cancel(notificationsIdProvider.getAlertNotificationId(account))
    }

}
