package com.melletix.k9.notification;

import com.melletix.k9.Account;
import com.melletix.k9.mailstore.LocalMessage;

/**
 * Builds and shows the new-mail notifications (the app decides their content).
 */
public interface NotificationCreator {
    /** A new message arrived that passed the {@link NotificationStrategy}. */
    void addNewMailNotification(Account account, LocalMessage message, int unreadMessageCount);
}
