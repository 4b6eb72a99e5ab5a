/*
 * Adapts an account's LocalStore to the backend FolderRepository and BackendFolder interfaces. A
 * sync backend uses it to create, rename and delete folders, store downloaded messages, change
 * flags, and keep per-store and per-folder extra strings. Each method forwards to LocalStore or
 * LocalFolder and rewraps MessagingException through failure, keeping the original as the cause.
 * getFolder opens a folder read-write before wrapping it, so the inner methods work on a folder
 * whose row has been read.
 */
package com.melletix.k9.mailstore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.melletix.k9.backend.api.BackendFolder;
import com.melletix.k9.backend.api.FolderRepository;
import com.melletix.k9.backend.eas.message.EasBackendMessage;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;

/**
 * The local store of one account as a backend sees it. The backend interfaces have no checked
 * exceptions, so storage failures surface as {@link IllegalStateException}.
 */
class LocalBackendStorage implements FolderRepository {
    private final LocalStore localStore;

    LocalBackendStorage(LocalStore localStore) {
        this.localStore = localStore;
    }

    /**
     * Keeps the original message and sets the exception as the cause, so the storage error stays
     * visible in stack traces.
     */
    private static IllegalStateException failure(MessagingException e) {
        return new IllegalStateException(e.getMessage(), e);
    }

    @Override
    public BackendFolder getFolder(String folderServerId) {
        // Opening fails when the folder has no row, so an unknown server id throws
        // IllegalStateException instead of returning a wrapper.
        LocalFolder folder = localStore.getFolder(folderServerId);
        try {
            folder.open(Folder.OPEN_MODE_RW);
        } catch (MessagingException e) {
            throw failure(e);
        }
        return new LocalBackendFolder(folder);
    }

    @Override
    public List<String> getFolderServerIds() {
        try {
            List<String> serverIds = new ArrayList<>();
            for (LocalFolder folder : localStore.getFolders()) {
                // Every folder of the store is listed, hidden ones included, in the order
                // LocalStore returns them.
                serverIds.add(folder.getServerId());
            }
            return serverIds;
        } catch (MessagingException e) {
            throw failure(e);
        }
    }

    @Override
    public void createFolder(String folderServerId, String name, FolderType type) {
        try {
            localStore.createFolder(folderServerId, name, type);
        } catch (MessagingException e) {
            throw failure(e);
        }
    }

    @Override
    public void changeFolder(String folderServerId, String name, FolderType type) {
        try {
            LocalFolder folder = localStore.getFolder(folderServerId);
            // Works as an upsert. A missing folder is created with the given name and type; an
            // existing one only gets its name updated and keeps its stored type.
            if (!folder.exists()) {
                folder.create(name, type);
            } else {
                folder.open(Folder.OPEN_MODE_RW);
                folder.setName(name);
            }
        } catch (MessagingException e) {
            throw failure(e);
        }
    }

    @Override
    public void deleteFolders(List<String> folderServerIds) {
        try {
            for (String serverId : folderServerIds) {
                LocalFolder folder = localStore.getFolder(serverId);
                // Server ids with no local folder are skipped, so deleting a folder that is
                // already gone is not an error. A failure part-way leaves the earlier deletions in
                // place.
                if (folder.exists()) {
                    folder.delete();
                }
            }
        } catch (MessagingException e) {
            throw failure(e);
        }
    }

    @Override
    public String getExtraString(String name) {
        try {
            return localStore.getExtraString(name);
        } catch (MessagingException e) {
            throw failure(e);
        }
    }

    @Override
    public void setExtraString(String name, String value) {
        try {
            localStore.setExtraString(name, value);
        } catch (MessagingException e) {
            throw failure(e);
        }
    }

    private static final class LocalBackendFolder implements BackendFolder {
        private final LocalFolder folder;

        LocalBackendFolder(LocalFolder folder) {
            this.folder = folder;
        }

        @Override
        public String getName() {
            return folder.getName();
        }

        @Override
        public int getUnreadMessageCount() {
            try {
                return folder.getUnreadMessageCount();
            } catch (MessagingException e) {
                throw failure(e);
            }
        }

        @Override
        public String getFolderExtraString(String name) {
            try {
                return folder.getFolderExtraString(name);
            } catch (MessagingException e) {
                throw failure(e);
            }
        }

        @Override
        public void setFolderExtraString(String name, String value) {
            try {
                folder.setFolderExtraString(name, value);
            } catch (MessagingException e) {
                throw failure(e);
            }
        }

        @Override
        public void savePartialMessage(EasBackendMessage message) {
            save(message, false);
        }

        @Override
        public void saveCompleteMessage(EasBackendMessage message) {
            save(message, true);
        }

        /**
         * Flags reported by the backend are set to true on the message before storing, so
         * storeMessage writes them into the flag columns; flags the backend does not list are left
         * as they are. complete selects whether the row is marked fully or partially downloaded.
         */
        private void save(EasBackendMessage backendMessage, boolean complete) {
            try {
                Set<Flag> flags = backendMessage.getFlags();
                for (Flag flag : flags) {
                    backendMessage.getMessage().setFlag(flag, true);
                }
                folder.storeMessage(backendMessage.getMessage(), complete);
            } catch (MessagingException e) {
                throw failure(e);
            }
        }

        @Override
        public void destroyMessages(List<String> messageServerIds) {
            try {
                // Uids that have no stored row match nothing and are ignored.
                folder.destroyMessages(messageServerIds);
            } catch (MessagingException e) {
                throw failure(e);
            }
        }

        @Override
        public void setMessageFlag(String messageServerId, Flag flag, boolean value) {
            try {
                LocalMessage message = folder.getMessage(messageServerId);
                // A server id with no stored, non-empty row is ignored silently, so flag changes
                // for messages not held locally are dropped.
                if (message != null) {
                    folder.setFlags(Collections.singletonList(message), java.util.EnumSet.of(flag), value);
                }
            } catch (MessagingException e) {
                throw failure(e);
            }
        }
    }
}
