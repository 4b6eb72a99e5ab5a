/*
 * Receives progress from a backend's folder sync: unread-count changes while it runs, and the
 * message counts when it ends.
 */
package com.melletix.k9.backend.api;

/**
 * Progress of a folder sync run by a backend.
 */
public interface SyncListener {
    void folderStatusChanged(String folderServerId, int unreadMessageCount);

    /**
     * @param newMessages messages that are new to the local store (0 when not counted)
     * @param totalMessages messages fetched in this sync
     */
    void syncFinished(String folderServerId, int newMessages, int totalMessages);
}
