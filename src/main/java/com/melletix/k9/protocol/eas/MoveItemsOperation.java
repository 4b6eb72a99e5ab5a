/*
 * Moves items between folders with one MoveItems request per item. moveItems walks the list,
 * storing each request in currentItem before calling the inherited execute, for which
 * getRequestBody reads that field; parseResponse stores the parsed outcome in result, which
 * moveItems then reads. Per-item statuses collect in one map keyed by request item id, and new
 * server ids for moved items in another. Both maps are returned directly by the getters and are
 * never cleared, so reusing an instance mixes in the outcomes of earlier calls.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.adapter.MoveItemsParser;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

public class MoveItemsOperation extends EasOperation {
    private final Map<String, Integer> statuses = new HashMap<String, Integer>();
    private final Map<String, String> newIds = new HashMap<String, String>();

    private MoveItemRequest currentItem;
    private MoveResult result;

    public MoveItemsOperation(Context context, EasAccount account) {
        super(context, account);
    }

    public int moveItems(List<MoveItemRequest> itemsToMove) throws MessagingException {
        int overallResult = 0;
        if (itemsToMove != null) {
            // Starts at 0 so the first item is always sent.
            int lastResult = 0;
            for (MoveItemRequest request : itemsToMove) {
                currentItem = request;

                // Once a request has failed, the remaining items are not sent.
                if (lastResult >= 0) {
                    lastResult = execute();
                }

                // Example with three items where the second execute returns -1: the first gets the
                // parser's status, the second and third get STATUS_RETRY, the third is never sent,
                // and moveItems returns -1.
                int statusToSave;
                if (lastResult >= 0) {
                    if (lastResult == RESULT_OK) {
                        statusToSave = result.status;
                        if (statusToSave == MoveItemsParser.STATUS_MOVED) {
                            // The mapping is keyed by the id the server echoes back, not by
                            // request.getItemId().
                            newIds.put(result.oldId, result.newId);
                        }
                    } else {
                        statusToSave = MoveItemsParser.STATUS_RETRY;
                    }
                } else {
                    statusToSave = MoveItemsParser.STATUS_RETRY;
                }
                // A repeated item id overwrites its earlier status.
                statuses.put(request.getItemId(), statusToSave);
                // Invalid statuses are logged but still stored.
                if (statusToSave <= 0) {
                    LogUtils.e("EAS", "MoveItems gave us an invalid status %d", statusToSave);
                }
            }
            // Only the last execute result decides the return value; a null list returns 0.
            overallResult = lastResult >= 0 ? RESULT_OK : lastResult;
        }
        return overallResult;
    }

    @Override
    protected String getCommandName() {
        return "MoveItems";
    }

    @Override
    protected okhttp3.RequestBody getRequestBody() throws IOException {
        WbxmlSerializer serializer = new WbxmlSerializer();
        // Each request carries exactly one MOVE element, so every item costs its own round trip.
        serializer.start(MOVE_ITEMS).start(MOVE);
        serializer.data(MOVE_SRC_MSG_ID, currentItem.getItemId());
        serializer.data(MOVE_SRC_FLD_ID, currentItem.getSourceFolderId());
        serializer.data(MOVE_DST_FLD_ID, currentItem.getDestinationFolderId());
        serializer.end().end().done();
        return makeRequestBody(serializer);
    }

    @Override
    protected int parseResponse(EasResponse response) throws IOException {
        int status;
        if (response.isEmpty()) {
            // An empty reply returns code 2 and builds no MoveResult.
            status = 2;
        } else {
            MoveItemsParser parser = new MoveItemsParser(response.getInputStream());
            parser.parse();
            result = new MoveResult(parser.getOldId(), parser.getNewId(), parser.getStatus());
            status = RESULT_OK;
        }
        return status;
    }

    /**
     * Get the statuses for the moves, keyed by item id.
     */
    public Map<String, Integer> getStatuses() {
        return statuses;
    }

    public Map<String, String> getNewServerIds() {
        return newIds;
    }

    private static class MoveResult {
        public final String oldId;
        public final String newId;
        public final  int status;

        public MoveResult(String oldId, String newId, int status) {
            this.oldId = oldId;
            this.newId = newId;
            this.status = status;
        }
    }
}
