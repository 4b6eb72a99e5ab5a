/*
 * Turns the controller's two MessagingListener callbacks for the end of a mailbox sync into hooks
 * with shorter names, passing every argument through unchanged; the folder argument is the
 * folder's server id. Subclasses override only the hooks they need. Every other MessagingListener
 * callback keeps the base class behaviour.
 */
package com.pelmetia.mobile.common;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;

/**
 * A controller listener that hands on only the end of a folder sync, under readable names:
 * {@link #onMailboxSynchronized} when the sync finished and {@link #onSyncError} when it failed.
 * Both do nothing unless overridden.
 */
public abstract class SyncEventListener extends MessagingListener {

    /**
     * A subclass that overrides this forwarder, or the failure one below, stops its hook from
     * being called.
     */
    @Override
    public void synchronizeMailboxFinished(Account account, String folderServerId, int totalMessagesInMailbox,
                                           int numNewMessages) {
        // The hook runs synchronously on whatever thread the controller reports from.
        onMailboxSynchronized(account, folderServerId, totalMessagesInMailbox, numNewMessages);
    }

    @Override
    public void synchronizeMailboxFailed(Account account, String folderServerId, String message) {
        onSyncError(account, folderServerId, message);
    }

    /** The folder sync finished; the counts are the messages in the folder and the new ones. */
    public void onMailboxSynchronized(Account account, String folder, int totalMessagesInMailbox,
                                      int numNewMessages) {
    }

    /** The folder sync failed with the given message. */
    public void onSyncError(Account account, String folder, String message) {
    }
}
