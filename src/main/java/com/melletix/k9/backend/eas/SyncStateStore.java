/*
 * Per-folder state keyed by the folder's server id, plus one account-wide wipe call. Two lists of
 * partially stored message ids differ only in when they are fetched in full: after an initial
 * sync, or after every sync. The window size is an integer that the store saves under each
 * folder's id.
 */
package com.melletix.k9.backend.eas;

import java.util.List;

/**
 * Local mail state the EAS backend needs beyond its folders. Implemented by the app's mail store.
 */
public interface SyncStateStore {
    /**
     * Server ids of the folder's messages that are stored only partially; all of them are fetched
     * in full after an initial sync.
     */
    List<String> getDownloadedMessages(String folderServerId);

    /**
     * Partially stored messages that must be fetched in full after every sync.
     */
    List<String> getNewMessages(String folderServerId);

    /** Drops the folder's local messages, so a sync from key "0" starts clean. */
    void resetFolder(String folderServerId);

    /**
     * Read counterpart of setWindowSize for the same folder server id.
     */
    int getWindowSize(String folderServerId);

    void setWindowSize(String folderServerId, int windowSize);

    /** The server ordered a remote wipe of this account's data. */
    void remoteWipe();
}
