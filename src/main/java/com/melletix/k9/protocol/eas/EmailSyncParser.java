/*
 * Wraps the parsing of one Sync response for an email folder and turns the server's per-item
 * answers into a result for each uid the request asked to delete. The constructor marks every uid
 * as failed. parse or onEmptyResponse then overwrites those entries through markDeletes, but only
 * when the caller says deletes were sent. The same instance keeps moreAvailable from the latest
 * response, so a caller can loop while isMoreAvailable is true and read getDeleteStatuses at the
 * end.
 */
package com.melletix.k9.protocol.eas;

import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.protocol.eas.adapter.SyncParser;
import com.melletix.k9.protocol.eas.listener.EmailSyncCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the callbacks of an EmailSyncOperation and the uids it should delete, and records what
 * became of each delete: 3 deleted, 1 already gone on the server (nothing to do), 2 failed.
 */
public class EmailSyncParser {
    private static final int DELETE_IGNORED = 1;
    private static final int DELETE_FAILED = 2;
    private static final int DELETE_DONE = 3;
    private static final int STATUS_OBJECT_NOT_FOUND = 8;

    final EmailSyncCallback callback;
    private final MessageRetrievalListener messageListener;
    private final List<String> uidsToDelete;
    /**
     * Keyed by uid, so a uid listed twice gets one entry. The getter returns this live map itself.
     */
    private final Map<String, Integer> deleteStatuses = new HashMap<String, Integer>();
    private boolean moreAvailable;

    public EmailSyncParser(EmailSyncCallback callback, MessageRetrievalListener messageListener) {
        this(callback, messageListener, Collections.<String>emptyList());
    }

    public EmailSyncParser(EmailSyncCallback callback, MessageRetrievalListener messageListener,
            List<String> uidsToDelete) {
        this.callback = callback;
        this.messageListener = messageListener;
        this.uidsToDelete = uidsToDelete;
        // Until a response says otherwise, every delete counts as failed.
        for (String uid : uidsToDelete) {
            deleteStatuses.put(uid, DELETE_FAILED);
        }
    }

    public Map<String, Integer> getDeleteStatuses() {
        return deleteStatuses;
    }

    List<String> getUidsToDelete() {
        return uidsToDelete;
    }

    boolean isMoreAvailable() {
        return moreAvailable;
    }

    /**
     * Parses one Sync response. Deletes the server does not answer individually have succeeded.
     */
    void parse(InputStream in, String collectionId, boolean deletesSent) throws IOException, CommandStatusException {
        SyncParser parser = new SyncParser(in, collectionId, callback, messageListener);
        parser.parse();
        moreAvailable = parser.isMoreAvailable();
        // With no deletes sent, the FAILED entries set by the constructor stay as they are.
        if (deletesSent) {
            markDeletes(parser.getFolderStatuses());
        }
    }

    /**
     * An empty response: no changes, and any deletes sent were accepted.
     */
    void onEmptyResponse(boolean deletesSent) {
        // An empty body carries no more-available marker, so paging stops here.
        moreAvailable = false;
        if (deletesSent) {
            markDeletes(Collections.<String, Integer>emptyMap());
        }
    }

    private void markDeletes(Map<String, Integer> responseStatuses) {
        for (String uid : uidsToDelete) {
            Integer status = responseStatuses.get(uid);
            // A uid the response does not mention counts as done. For example, statuses {a=1, b=8,
            // c=6} with no entry for d give a=3, b=1, c=2, d=3.
            if (status == null || status == 1) {
                deleteStatuses.put(uid, DELETE_DONE);
            } else if (status == STATUS_OBJECT_NOT_FOUND) {
                deleteStatuses.put(uid, DELETE_IGNORED);
            } else {
                deleteStatuses.put(uid, DELETE_FAILED);
            }
        }
    }
}
