/*
 * Lets a backend list, create, change and delete an account's local folders by server id, hand out
 * a BackendFolder for one of them, and keep account-wide string values. EasBackend stores its
 * policy key, folder sync key and protocol version there.
 */
package com.melletix.k9.backend.api;

import com.melletix.k9.mailstore.FolderType;

import java.util.List;

/**
 * The local folders of one account as a backend sees them (its backend storage), plus
 * account-level values the backend keeps there. Implemented by the local store.
 */
public interface FolderRepository {
    BackendFolder getFolder(String folderServerId);

    List<String> getFolderServerIds();

    void createFolder(String folderServerId, String name, FolderType type);

    void changeFolder(String folderServerId, String name, FolderType type);

    void deleteFolders(List<String> folderServerIds);

    /** Account-level value kept for the backend, null when not set. */
    String getExtraString(String name);

    void setExtraString(String name, String value);
}
