/*
 * Base class of empty callbacks for background mail work. Each "finished" event has a "failed"
 * counterpart for the same account, and the folder events identify the folder by its server id.
 * Subclasses override only the events they need; the others stay no-ops.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;

/**
 * Callbacks of {@link MessagingController} work. Every method does nothing; listeners
 * override the ones they need. Callbacks come from the controller's worker thread.
 */
public abstract class MessagingListener {

    /** A folder sync ended: messages in the folder, and how many were new. */
    public void synchronizeMailboxFinished(Account account, String folderServerId, int totalMessagesInMailbox,
            int numNewMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folderServerId, String message) {
    }

    /** A mail check of the account (folder list plus folder syncs) ended. */
    public void checkMailFinished(Account account) {
    }

    public void checkMailFailed(Account account, String reason) {
    }
}
