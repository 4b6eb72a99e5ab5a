/*
 * Builds one Sync request that carries only Change commands for the given flag requests and asks
 * the server not to return its own changes. execute refuses to run for a folder that was never
 * synced. parseResponse treats the whole batch as failed if any per-item status in the reply is
 * not 1. Server data that does arrive in the reply still flows through the callback and message
 * listener given to SyncParser.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;
import android.text.TextUtils;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.protocol.eas.adapter.SyncParser;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;
import com.melletix.k9.protocol.eas.listener.EmailSyncCallback;

import java.io.IOException;
import java.util.List;

import okhttp3.RequestBody;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Sends read-state and follow-up flag changes as Change commands of one Sync, without asking for
 * the server's own changes.
 */
public class UpdateFlagsOperation extends EasOperation {
    private final EasMailbox mailbox;
    private final List<FlagUpdateRequest> requests;
    private final EmailSyncCallback callback;
    private final MessageRetrievalListener messageListener;

    public UpdateFlagsOperation(Context context, EasAccount account, EasMailbox mailbox,
            List<FlagUpdateRequest> requests, EmailSyncCallback callback, MessageRetrievalListener messageListener) {
        super(context, account);
        this.mailbox = mailbox;
        this.requests = requests;
        this.callback = callback;
        this.messageListener = messageListener;
    }

    @Override
    protected int execute() throws MessagingException {
        // An empty key or "0" means the folder has no sync state yet, so no request is sent and
        // the call fails at once.
        if (TextUtils.isEmpty(mailbox.syncKey) || "0".equals(mailbox.syncKey)) {
            // Changes need a synced folder.
            return RESULT_OTHER_FAILURE;
        }
        return super.execute();
    }

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    @Override
    protected RequestBody getRequestBody() throws IOException {
        WbxmlSerializer s = startSyncCollection(mailbox);
        s.data(SYNC_GET_CHANGES, "0");
        s.start(SYNC_COMMANDS);
        for (FlagUpdateRequest request : requests) {
            s.start(SYNC_CHANGE).data(SYNC_SERVER_ID, request.getServerId()).start(SYNC_APPLICATION_DATA);
            // build only allows SEEN and FLAGGED, so any other request reaching here is FLAGGED.
            if (request.getFlag() == Flag.SEEN) {
                s.data(EMAIL_READ, request.getState() ? "1" : "0");
            } else if (request.getState()) {
                s.start(EMAIL_FLAG).data(EMAIL_FLAG_STATUS, "2").data(EMAIL_FLAG_TYPE, "Follow up").end();
            } else {
                // Clearing the follow-up flag is sent as an empty Flag element.
                s.start(EMAIL_FLAG).end();
            }
            s.end().end();
        }
        // Closes Commands and then the elements opened by startSyncCollection.
        s.end().end().end().end().done();
        return makeRequestBody(s);
    }

    @Override
    protected int parseResponse(EasResponse response) throws IOException, CommandStatusException {
        // An empty reply means every change was accepted.
        if (response.isEmpty()) {
            return RESULT_OK;
        }
        SyncParser parser = new SyncParser(response.getInputStream(), mailbox.serverId, callback, messageListener);
        parser.parse();
        // Failed changes come back with their own status.
        for (int status : parser.getFolderStatuses().values()) {
            // One failed item fails the whole batch, and the result does not say which request
            // failed.
            if (status != 1) {
                return RESULT_OTHER_FAILURE;
            }
        }
        return RESULT_OK;
    }
}
