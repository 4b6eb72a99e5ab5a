/*
 * Gives a backend read and write access to one local folder while it applies server changes. This
 * covers the folder's name and unread count, per-folder string values the backend keeps for
 * itself, and saving, removing and flagging messages by server id. EasBackend keeps each folder's
 * sync key and retry state in these values.
 */
package com.melletix.k9.backend.api;

import com.melletix.k9.backend.eas.message.EasBackendMessage;
import com.melletix.k9.mail.Flag;

import java.util.List;

/**
 * One local folder as a backend sees it while applying server changes. Implemented by the local
 * store.
 */
public interface BackendFolder {
    String getName();

    int getUnreadMessageCount();

    /** Per-folder value kept for the backend, null when not set. */
    String getFolderExtraString(String name);

    void setFolderExtraString(String name, String value);

    /** Stores a message whose body was truncated by the server (flag X_DOWNLOADED_PARTIAL). */
    void savePartialMessage(EasBackendMessage message);

    /** Stores a complete message (flag X_DOWNLOADED_FULL), replacing a partial copy. */
    void saveCompleteMessage(EasBackendMessage message);

    void destroyMessages(List<String> messageServerIds);

    void setMessageFlag(String messageServerId, Flag flag, boolean value);
}
