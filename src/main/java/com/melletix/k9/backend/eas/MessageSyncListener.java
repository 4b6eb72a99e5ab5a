package com.melletix.k9.backend.eas;

/**
 * EasSyncer calls this only after a message was synchronized, never after a failed fetch.
 */
public interface MessageSyncListener {
    void onMessageSynced(String folderId, String messageUid);
}
