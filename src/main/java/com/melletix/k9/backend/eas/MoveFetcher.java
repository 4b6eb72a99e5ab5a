/*
 * Moves messages from one server folder to another and sorts the per-message outcome. moveMessages
 * builds one MoveItemRequest per uid, all with the same source and target, and runs them in a
 * single MoveItemsOperation. It then reads that operation's status map and its map of new server
 * IDs. MoveResult groups the uids by status code and exposes the new IDs read-only.
 */
package com.melletix.k9.backend.eas;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.MoveItemRequest;
import com.melletix.k9.protocol.eas.MoveItemsOperation;
import com.melletix.k9.protocol.eas.adapter.MoveItemsParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MoveFetcher {
    private final Context context;
    private final EasBackend.BackendAccount callback;

    public MoveFetcher(Context context, EasBackend.BackendAccount callback) {
        this.context = context;
        this.callback = callback;
    }

    public MoveResult moveMessages(String sourceFolder, String targetFolder, List<String> uids) throws MessagingException {
        List<MoveItemRequest> moveRequests = buildMoveRequests(sourceFolder, targetFolder, uids);
        MoveItemsOperation moveOperation = new MoveItemsOperation(context, callback);
        // Statuses and new IDs are read from the operation object only after moveItems returns.
        moveOperation.moveItems(moveRequests);

        Map<String, Integer> moveStatuses = moveOperation.getStatuses();
        Map<String, String> serverIds = moveOperation.getNewServerIds();
        return new MoveResult(moveStatuses, serverIds);
    }

    private List<MoveItemRequest> buildMoveRequests(String sourceFolder, String targetFolder, List<String> uids) {
        List<MoveItemRequest> moveRequests = new ArrayList<>(uids.size());
        for (String serverId : uids) {
            MoveItemRequest moveRequest = MoveItemRequest.builder()
                    .sourceFolder(sourceFolder)
                    .targetFolder(targetFolder)
                    .serverId(serverId)
                    .build();
            moveRequests.add(moveRequest);
        }
        return moveRequests;
    }

    static class MoveResult {
        private List<String> moveIds = new ArrayList<>();
        private List<String> copyIds = new ArrayList<>();
        /**
         * Kept as the map the operation returned, not a copy; getServerIds wraps it in a read-only
         * view.
         */
        private final Map<String, String> serverIds;

        public MoveResult(Map<String, Integer> moveStatuses, Map<String, String> serverIds) {
            this.serverIds = serverIds;
            parseStatuses(moveStatuses);
        }

        /**
         * STATUS_RETRY uids go to moveIds, STATUS_REVERT uids go to copyIds, and STATUS_MOVED adds
         * nothing. Any other code throws IllegalStateException out of the constructor, which
         * moveMessages then propagates.
         */
        private void parseStatuses(Map<String, Integer> statuses) {
            for (Map.Entry<String, Integer> entry : statuses.entrySet()) {
                String uid = entry.getKey();
                int statusCode = entry.getValue();
                switch (statusCode) {
                    case MoveItemsParser.STATUS_RETRY:
                        moveIds.add(uid);
                        break;
                    case MoveItemsParser.STATUS_REVERT:
                        copyIds.add(uid);
                        break;
                    case MoveItemsParser.STATUS_MOVED:
                        break;
                    default:
                        throw new IllegalStateException("Unknown EAS move status: " + statusCode);
                }
            }
        }

        public Map<String, String> getServerIds() {
            // Callers cannot modify the returned map, but later changes to the underlying map
            // still show through.
            return Collections.unmodifiableMap(serverIds);
        }
    }
}
