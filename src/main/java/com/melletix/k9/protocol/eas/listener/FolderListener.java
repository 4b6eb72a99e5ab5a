/*
 * Receives one folder's sync state from SyncParser: updateSyncKey and then onCommit after a
 * collection is fully applied, or onSyncReset instead when the key is rejected.
 */
package com.melletix.k9.protocol.eas.listener;

/**
 * Sync state of one folder while a Sync response is parsed.
 */
public interface FolderListener {
    /**
     * @return true if the key differs from the previous one
     */
    boolean updateSyncKey(String syncKey);

    /**
     * The server rejected the sync key; the folder must be synced again from key "0".
     */
    void onSyncReset();

    /**
     * All commands of the collection were applied; the new sync key may be stored.
     */
    void onCommit();

    boolean isInitialSync();
}
