/*
 * Registers the app's two Android notification channels and maps each ChannelType to the channel
 * id it was registered under. Channel names and descriptions come from the
 * NotificationResourceProvider, so the texts stay with the app while the ids stay fixed here.
 * ChannelType is the only source of those ids, so registration and posting always use the same
 * ids.
 */
package com.melletix.k9.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification channels of the app: one for new messages, one for everything else.
 */
public class NotificationChannelManager {
    public enum ChannelType {
        MESSAGES("messages"),
        MISCELLANEOUS("miscellaneous");

        private final String channelId;

        ChannelType(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelId() {
            return channelId;
        }
    }

    private final Context context;
    private final NotificationResourceProvider resourceProvider;

    public NotificationChannelManager(Context context, NotificationResourceProvider resourceProvider) {
        this.context = context;
        this.resourceProvider = resourceProvider;
    }

    /** Creates (or updates) the channels; nothing before Android 8. */
    public void createChannels() {
        // Channels exist only from Android 8 (API 26). On older versions there is nothing to
        // register, and the compat builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Messages get default importance and everything else low importance, so by default only
        // new-mail notifications make a sound.
        NotificationChannel messages = new NotificationChannel(ChannelType.MESSAGES.getChannelId(),
                resourceProvider.getMessagesChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
        messages.setDescription(resourceProvider.getMessagesChannelDescription());
        NotificationChannel miscellaneous = new NotificationChannel(ChannelType.MISCELLANEOUS.getChannelId(),
                resourceProvider.getMiscellaneousChannelName(), NotificationManager.IMPORTANCE_LOW);
        miscellaneous.setDescription(resourceProvider.getMiscellaneousChannelDescription());
        // Creating a channel whose id already exists does not fail; the system then updates only
        // its name and description. Repeated calls therefore keep the texts current without
        // resetting the importance the user chose.
        notificationManager.createNotificationChannel(messages);
        notificationManager.createNotificationChannel(miscellaneous);
    }

    public String getChannelIdFor(ChannelType channelType) {
        return channelType.getChannelId();
    }
}
