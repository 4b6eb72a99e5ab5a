/*
 * Hands out notification builders bound to one of the app's channels, and the compat manager that
 * posts them, both built from the shared Context.
 */
package com.melletix.k9.notification;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.melletix.k9.Account;

/**
 * Builders and the manager for the app's notifications.
 */
public class NotificationHelper {
    private final Context context;
    private final NotificationChannelManager channelManager;

    public NotificationHelper(Context context, NotificationChannelManager channelManager) {
        this.context = context;
        this.channelManager = channelManager;
    }

    public Context getContext() {
        return context;
    }

    /** A builder posting to the channel of this type. */
    public NotificationCompat.Builder createNotificationBuilder(Account account,
            NotificationChannelManager.ChannelType channelType) {
        // Channels are registered before each builder is made, so a notification is never posted
        // to a channel id that has not been created yet.
        channelManager.createChannels();
        return new NotificationCompat.Builder(context, channelManager.getChannelIdFor(channelType));
    }

    public NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(context);
    }
}
