/*
 * Builds and posts a dismissable notification on the miscellaneous channel, with title and text
 * taken from remote-wipe string resources and the account email filled into the text. The id comes
 * from NotificationIdProvider.
 */
package com.pelmetia.mobile.notification

import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.NotificationCompat

import com.melletix.k9.Account
import com.melletix.k9.notification.NotificationChannelManager
import com.melletix.pelmetia.k9.R

class RemoteWipeNotifier(
    private val context: Context,
    private val notificationsIdProvider: NotificationIdProvider
) {

    fun showRemoteWipeNotification(account: Account) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, NotificationChannelManager.ChannelType.MISCELLANEOUS.channelId)
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
        builder.setWhen(System.currentTimeMillis())
        builder.setContentTitle(context.getString(R.string.remote_wipe_title))

        val text = context.getString(R.string.remote_wipe_message_format, account.email)
        builder.setContentText(text)

        // The same text is set again as BigTextStyle so the whole message shows when the
        // notification is expanded, even if the collapsed line is cut short.
        val bigStyle = NotificationCompat.BigTextStyle().bigText(text)
        builder.setStyle(bigStyle)
        builder.setAutoCancel(true)

        val notification = builder.build()
        // Reusing the per-account wipe id means a repeat call for the same account replaces the
        // earlier notification instead of adding another.
        manager.notify(notificationsIdProvider.getWipeNotificationId(account), notification)
    }
}
