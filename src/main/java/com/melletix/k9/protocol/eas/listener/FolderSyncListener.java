/*
 * Receives folder additions, removals and changes from a FolderSync response, followed by
 * onSyncCommitted once all of them are reported, or by onSyncReset when the hierarchy key is
 * rejected.
 */
package com.melletix.k9.protocol.eas.listener;

/**
 * Folder hierarchy changes reported by a FolderSync response.
 */
public interface FolderSyncListener {
    /**
     * @param type the EAS folder type (2 inbox, 3 drafts, 4 deleted items, 5 sent items, 12 user
     *         created mail folder, ...)
     */
    void onFolderAdded(String serverId, String parentId, int type, String displayName);

    void onFolderRemoved(String serverId);

    /**
     * Carries the same fields as onFolderAdded, for a folder that already exists.
     */
    void onFolderChanged(String serverId, String parentId, int type, String displayName);

    /**
     * All changes of the response were reported; the new hierarchy sync key is stored after this.
     */
    void onSyncCommitted();

    /**
     * The hierarchy sync key was rejected; every folder is reported again from scratch.
     */
    void onSyncReset();
}
