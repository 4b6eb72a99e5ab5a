/*
 * Receives per-message events from SyncParser: new messages, deletions, and seen, flagged,
 * answered or forwarded changes, each keyed by the item's server id.
 */
package com.melletix.k9.protocol.eas.listener;

import com.melletix.k9.mail.eas.EasMessageInfo;

/**
 * Changes of an email folder reported by a Sync response.
 */
public interface EmailSyncCallback extends FolderListener {
    void onMessage(EasMessageInfo messageInfo);

    void onMessageDeleted(String uid);

    void onSeenChanged(String uid, boolean isSeen);

    void onFlaggedChanged(String uid, boolean isFlagged);

    void onAnswered(String uid);

    void onForwarded(String uid);
}
