/*
 * Runs the Sync command for one folder in up to MAX_ROUNDS requests, handing each response to
 * EmailSyncParser. An initial round only obtains a sync key. Later rounds ask for changes with
 * truncated bodies and, once, send the parser's pending deletes. deletesPending links
 * getRequestBody and parseResponse, so the deletes are sent and reported only once.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;

import java.io.IOException;

import okhttp3.RequestBody;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Syncs one email folder: gets a first sync key if there is none, then fetches changes (bodies
 * truncated to TRUNCATION_SIZE, so large messages arrive partial) while the server has more,
 * sending the parser's deletes with the first request that has a valid key.
 */
public class EmailSyncOperation extends EasOperation {
    /**
     * The server cuts bodies longer than 51200 bytes (50 KiB), so those messages arrive partial.
     */
    private static final String TRUNCATION_SIZE = "51200";
    private static final int MAX_ROUNDS = 20;

    private final EasMailbox mailbox;
    private final EmailSyncParser parser;
    private boolean deletesPending;

    public EmailSyncOperation(Context context, EasAccount account, EasMailbox mailbox, EmailSyncParser parser) {
        super(context, account);
        this.mailbox = mailbox;
        this.parser = parser;
        // Taken once at construction; deletes the parser gains later are not sent by this
        // operation.
        this.deletesPending = !parser.getUidsToDelete().isEmpty();
    }

    @Override
    public int performOperation() throws MessagingException {
        // A missing key is sent as "0", so the request always carries a sync key.
        if (mailbox.syncKey == null) {
            mailbox.syncKey = "0";
        }
        int result = RESULT_OK;
        // Stops at the first result other than RESULT_OK, or after MAX_ROUNDS requests.
        for (int round = 0; round < MAX_ROUNDS && result == RESULT_OK; round++) {
            // Read before execute. An initial round is always followed by another round that
            // fetches changes; later rounds repeat only while the parser reports more.
            boolean initial = parser.callback.isInitialSync();
            result = execute();
            if (!initial && !parser.isMoreAvailable()) {
                break;
            }
        }
        return result;
    }

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    @Override
    protected RequestBody getRequestBody() throws IOException {
        boolean initial = parser.callback.isInitialSync();
        WbxmlSerializer s = startSyncCollection(mailbox);
        if (!initial) {
            s.data(SYNC_DELETES_AS_MOVES, "0");
            s.data(SYNC_GET_CHANGES, "1");
            // A window size of "0", or none at all, is left out of the request.
            if (mailbox.windowSize != null && !"0".equals(mailbox.windowSize)) {
                s.data(SYNC_WINDOW_SIZE, mailbox.windowSize);
            }
            s.start(SYNC_OPTIONS);
            s.data(SYNC_MIME_SUPPORT, "2");
            s.start(BASE_BODY_PREFERENCE).data(BASE_TYPE, "4").data(BASE_TRUNCATION_SIZE, TRUNCATION_SIZE).end();
            s.end();
            if (deletesPending) {
                s.start(SYNC_COMMANDS);
                for (String uid : parser.getUidsToDelete()) {
                    s.start(SYNC_DELETE).data(SYNC_SERVER_ID, uid).end();
                }
                s.end();
            }
        }
        // Closes Collection, Collections and Sync, the three elements startSyncCollection left
        // open.
        s.end().end().end().done();
        return makeRequestBody(s);
    }

    @Override
    protected int parseResponse(EasResponse response) throws IOException, CommandStatusException {
        // Uses the same test getRequestBody used to add the deletes, read before the parser sees
        // this response, so it is true exactly when this request carried them.
        boolean deletesSent = deletesPending && !parser.callback.isInitialSync();
        if (deletesSent) {
            // Cleared so that later rounds do not send the same deletes again.
            deletesPending = false;
        }
        if (response.isEmpty()) {
            parser.onEmptyResponse(deletesSent);
            return RESULT_OK;
        }
        parser.parse(response.getInputStream(), mailbox.serverId, deletesSent);
        return RESULT_OK;
    }
}
