/*
 * Walks a FolderSync response with the Parser primitives and reports each folder add, update and
 * delete to the listener as soon as that change element ends. The status is handled as it arrives.
 * Status 9 flags a reset and notifies the listener, status 1 continues, and any other status
 * aborts with CommandStatusException. After parse, getSyncKey gives the key FolderSyncOperation
 * stores, or null so that it starts over.
 */
package com.melletix.k9.protocol.eas.adapter;

import com.melletix.k9.protocol.eas.CommandStatusException;
import com.melletix.k9.protocol.eas.listener.FolderSyncListener;

import java.io.IOException;
import java.io.InputStream;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Parses a FolderSync response and reports the hierarchy changes. Status 9 (invalid sync key)
 * resets the listener; any other error status throws.
 */
public class FolderSyncParser extends Parser {
    private static final int STATUS_OK = 1;
    private static final int STATUS_INVALID_SYNC_KEY = 9;

    private final FolderSyncListener listener;
    private String syncKey;
    /**
     * Once set, getSyncKey hides any key the same response also carried.
     */
    private boolean reset;

    public FolderSyncParser(InputStream in, FolderSyncListener listener) throws IOException {
        super(in);
        this.listener = listener;
    }

    public void parse() throws IOException, CommandStatusException {
        if (nextTag(0) != FOLDER_FOLDER_SYNC) {
            throw new IOException("Not a FolderSync response");
        }
        while (nextTag(FOLDER_FOLDER_SYNC) != END) {
            switch (tag) {
                case FOLDER_STATUS:
                    int status = getValueInt();
                    if (status == STATUS_INVALID_SYNC_KEY) {
                        reset = true;
                        listener.onSyncReset();
                    } else if (status != STATUS_OK) {
                        throw new CommandStatusException(status);
                    }
                    break;
                case FOLDER_SYNC_KEY:
                    syncKey = getValue();
                    break;
                case FOLDER_CHANGES:
                    parseChanges();
                    break;
                default:
                    // Unknown children are skipped whole, so the loop stays at the FolderSync
                    // level.
                    skipTag();
            }
        }
    }

    /**
     * The new hierarchy sync key, null when the server sent none or rejected the old one.
     */
    public String getSyncKey() {
        return reset ? null : syncKey;
    }

    private void parseChanges() throws IOException {
        while (nextTag(FOLDER_CHANGES) != END) {
            int change = tag;
            // Any other child of Changes is skipped whole and reported to no one.
            if (change != FOLDER_ADD && change != FOLDER_UPDATE && change != FOLDER_DELETE) {
                skipTag();
                continue;
            }
            // These fields start fresh for every change. One the server leaves out stays null, or
            // 0 for type.
            String serverId = null;
            String parentId = null;
            String displayName = null;
            int type = 0;
            while (nextTag(change) != END) {
                switch (tag) {
                    case FOLDER_SERVER_ID:
                        serverId = getValue();
                        break;
                    case FOLDER_PARENT_ID:
                        parentId = getValue();
                        break;
                    case FOLDER_DISPLAY_NAME:
                        displayName = getValue();
                        break;
                    case FOLDER_TYPE:
                        type = getValueInt();
                        break;
                    default:
                        skipTag();
                }
            }
            // The listener is called only after the change element has closed, so it sees every
            // field whatever order they came in.
            if (change == FOLDER_ADD) {
                listener.onFolderAdded(serverId, parentId, type, displayName);
            } else if (change == FOLDER_UPDATE) {
                listener.onFolderChanged(serverId, parentId, type, displayName);
            } else {
                // Delete reports only the server id; the other fields read for it are dropped.
                listener.onFolderRemoved(serverId);
            }
        }
    }
}
