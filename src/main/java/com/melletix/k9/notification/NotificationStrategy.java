/*
 * Lets the app filter new-mail notifications per message, given its account, its folder and
 * whether it counts as an old message.
 */
package com.melletix.k9.notification;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mailstore.LocalFolder;

/**
 * Decides whether a newly stored message gets a new-mail notification.
 */
public interface NotificationStrategy {
    boolean shouldNotifyForMessage(Account account, LocalFolder localFolder, Message message, boolean isOldMessage);
}
