/*
 * Runs EAS mail operations for one account against the local folder store: folder sync,
 * per-message fetch, flag updates and deletions. Each operation builds an EasMailbox request from
 * the folder's stored syncKey and a capped window size. It runs through executeOperation, which
 * retries once after reprovisioning, and reports server changes to a SyncCallbacks. That callback
 * writes them into the BackendFolder and saves the new sync key on commit. syncFolder first syncs
 * the folder, then fetches each pending message from SyncStateStore in parallel on a shared thread
 * pool, and waits for all of them before notifying the SyncListener.
 */
package com.melletix.k9.backend.eas;

import android.content.Context;

import com.melletix.k9.backend.api.BackendFolder;
import com.melletix.k9.backend.api.FolderRepository;
import com.melletix.k9.backend.api.SyncListener;
import com.melletix.k9.backend.eas.message.EasBackendMessage;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.eas.EasMessageInfo;
import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.protocol.eas.EasAccount;
import com.melletix.k9.protocol.eas.EasMailbox;
import com.melletix.k9.protocol.eas.EasOperation;
import com.melletix.k9.protocol.eas.EasSettings;
import com.melletix.k9.protocol.eas.EmailSyncOperation;
import com.melletix.k9.protocol.eas.EmailSyncParser;
import com.melletix.k9.protocol.eas.FlagUpdateRequest;
import com.melletix.k9.protocol.eas.MailboxSyncOperation;
import com.melletix.k9.protocol.eas.PolicyManager;
import com.melletix.k9.protocol.eas.UpdateFlagsOperation;
import com.melletix.k9.protocol.eas.listener.EmailSyncCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class EasSyncer {
    private final Context context;
    private final EasAccount account;
    private final FolderRepository folderRepository;
    private final SyncStateStore syncStateStore;
    private final MessageRetrievalListener messageParser;
    private final PolicyManager policy;
    private final EasSettings limits;
    /**
     * Shared by every syncFolder call on this instance; its queue is unbounded, so tasks beyond
     * the five core threads wait in the queue rather than starting new threads.
     */
    private final ThreadPoolExecutor syncExecutor;

    EasSyncer(Context context, EasAccount account, FolderRepository folderRepository,
            SyncStateStore syncStateStore, MessageRetrievalListener messageParser, PolicyManager policy, EasSettings limits) {
        this.context = context;
        this.account = account;
        this.folderRepository = folderRepository;
        this.syncStateStore = syncStateStore;
        this.messageParser = messageParser;
        this.policy = policy;
        this.limits = limits;
        syncExecutor = new ThreadPoolExecutor(5, 10, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
    }

    /**
     * Returns true once the folder sync succeeded and every scheduled fetch has ended, whether or
     * not each fetch succeeded; isInitialSync picks all downloaded uids or only new uids as the
     * fetch list.
     */
    public boolean syncFolder(final String folderId, final SyncListener syncListener, final MessageSyncListener
                              messageSyncListener, boolean isInitialSync) throws MessagingException {
        EasMailbox mailboxSettings = createSyncRequest(folderId);
        SyncCallbacks syncCallbacks = new SyncCallbacks(mailboxSettings, false);
        EmailSyncParser syncParser = new EmailSyncParser(syncCallbacks, messageParser);
        int syncResult = executeOperation(new EmailSyncOperation(context, account, mailboxSettings, syncParser));

        if (syncResult == EasOperation.RESULT_AUTHENTICATION_ERROR) {
            throw new AuthenticationFailedException("Authentication failed");
        }

        // Any other negative code, including -99 from a failed reprovision, ends the sync before
        // any message is fetched.
        if (syncResult < 0) {
            return false;
        }

        List<String> messageUids;
        if (isInitialSync) {
            messageUids = syncStateStore.getDownloadedMessages(folderId);
        } else {
            messageUids = syncStateStore.getNewMessages(folderId);
        }
        final BackendFolder folder = folderRepository.getFolder(folderId);
        Timber.i("EAS_Sync: %d messages for folder %s ", messageUids.size(), folder.getName());

        long startTime = System.nanoTime();
        // One count per uid; an empty list gives a zero latch, so await returns at once and the
        // listeners still run.
        final CountDownLatch latch = new CountDownLatch(messageUids.size());
        for (final String uid : messageUids) {
            syncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isSynchronized = false;
                    try {

                        // Each task sends its own single-message sync request, built from the
                        // folder's syncKey as stored at that moment.
                        isSynchronized = processSingleMessage(folderId, uid);
                        if (isSynchronized && messageSyncListener != null) {
                            messageSyncListener.onMessageSynced(folderId, uid);
                        }
                    } catch (Exception e) {
                        Timber.e("EAS_Sync: failed to retrieve message %s with error %s", uid, e);
                    }
                    // Placed after the catch so a task that throws an Exception still counts down;
                    // otherwise await would block indefinitely.
                    latch.countDown();
                }

            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Timber.e("EAS_Sync: timed out waiting with error %s", e);
            // Restores the interrupt flag and carries on, so the listeners are notified even if
            // some fetches are still running.
            Thread.currentThread().interrupt();
        }
        syncListener.folderStatusChanged(folderId, folder.getUnreadMessageCount());
        // Reports the number of uids scheduled, not how many were synced.
        syncListener.syncFinished(folderId, 0, messageUids.size());
        long totalTime = System.nanoTime() - startTime;

        // Divides nanoseconds by 10^9 to log seconds, e.g. 2500000000 ns prints as 2.5.
        Timber.i("EAS_Sync: finished sync in %f seconds", (double) totalTime / 1000000000);

        return true;
    }

    /**
     * Sends one FlagUpdateRequest per uid, all setting the same flag to newState; only RESULT_OK
     * counts as success, so other non-negative codes also return false.
     */
    public boolean updateFlags(String folderId, List<String> uids, Flag flag, boolean newState) throws MessagingException {
        EasMailbox mailboxSettings = createSyncRequest(folderId);
        List<FlagUpdateRequest> updateRequests = buildFlagRequests(uids, flag, newState);
        SyncCallbacks syncCallbacks = new SyncCallbacks(mailboxSettings, false);

        int statusCode = executeOperation(new UpdateFlagsOperation(context, account, mailboxSettings,
                updateRequests, syncCallbacks, messageParser));
        return statusCode == EasOperation.RESULT_OK;
    }

    private List<FlagUpdateRequest> buildFlagRequests(List<String> uids, Flag flag, boolean newState) {
        List<FlagUpdateRequest> requests = new ArrayList<>(uids.size());
        for (String uid : uids) {
            FlagUpdateRequest request = FlagUpdateRequest.builder()
                    .serverId(uid)
                    .flag(flag, newState)
                    .build();
            requests.add(request);
        }
        return requests;
    }

    public DeleteResult deleteMessages(String folderId, List<String> uids) throws MessagingException {
        EasMailbox mailboxSettings = createSyncRequest(folderId);
        SyncCallbacks syncCallbacks = new SyncCallbacks(mailboxSettings, false);
        // The parser is given the uids, and the result is built from the delete statuses it
        // collects; the operation's own status code is not checked.
        EmailSyncParser syncParser = new EmailSyncParser(syncCallbacks, messageParser, uids);
        executeOperation(new EmailSyncOperation(context, account, mailboxSettings, syncParser));
        return new DeleteStatusResult(syncParser.getDeleteStatuses());
    }

    /**
     * Reads the folder's stored syncKey on every call, so a key committed by an earlier operation
     * is used by the next request.
     */
    private EasMailbox createSyncRequest(String folderId) {
        BackendFolder folder = folderRepository.getFolder(folderId);
        EasMailbox mailboxSettings = new EasMailbox();
        mailboxSettings.serverId = folderId;
        mailboxSettings.syncKey = folder.getFolderExtraString("syncKey");
        mailboxSettings.windowSize = Integer.toString(resolveWindowSize(folderId));
        return mailboxSettings;
    }

    // On -100 the operation is retried once if the policy handler succeeds, otherwise -99 is reported
    private int executeOperation(EasOperation syncOperation) throws MessagingException {
        int result = syncOperation.performOperation();
        if (result == EasOperation.RESULT_PROVISIONING_ERROR) {
            // The same operation object is run again; if that second run also reports a
            // provisioning error, the code is returned as is with no further retry.
            if (!policy.reprovision(account)) {
                result = -99;
            } else {
                result = syncOperation.performOperation();
            }
        }
        return result;
    }

    /**
     * Fetches one message with fullSync set, so a partial copy in the reply deletes the local
     * message instead of being saved; any non-negative result counts as success.
     */
    public boolean processSingleMessage(String folderId, String uid) throws MessagingException {
        EasMailbox mailboxSettings = createSyncRequest(folderId);
        List<String> selection = Collections.singletonList(uid);
        SyncCallbacks syncCallbacks = new SyncCallbacks(mailboxSettings, true);
        MailboxSyncOperation mailboxSyncOperation = new MailboxSyncOperation(context, account, mailboxSettings,
                selection, syncCallbacks, messageParser);
        return executeOperation(mailboxSyncOperation) >= 0;
    }

    /**
     * Writes sync key updates into the same EasMailbox object the running operation was built
     * with.
     */
    class SyncCallbacks implements EmailSyncCallback {
        /**
         * Set once any updateSyncKey call sees a different key and never cleared, so commit saves
         * the latest key.
         */
        private boolean syncKeyChanged = false;
        private final EasMailbox request;
        private final BackendFolder folder;
        private final boolean fullSync;

        SyncCallbacks(EasMailbox mailboxRequest, boolean fullSync) {
            this.request = mailboxRequest;
            this.fullSync = fullSync;
            folder = folderRepository.getFolder(request.serverId);
        }

        @Override
        public void onMessage(EasMessageInfo messageInfo) {
            // In a full sync a partial message is treated as removed and deleted locally;
            // otherwise the message is stored as partial or complete according to the same flag.
            if (fullSync && messageInfo.isPartial()) {
                onMessageDeleted(messageInfo.getServerId());
            } else {
                EasBackendMessage localMessage = EasBackendMessage.from(messageInfo);
                if (messageInfo.isPartial()) {
                    folder.savePartialMessage(localMessage);
                } else {
                    folder.saveCompleteMessage(localMessage);
                }
            }
        }

        @Override
        public void onMessageDeleted(String uid) {
            folder.destroyMessages(Collections.singletonList(uid));
        }

        @Override
        public void onSeenChanged(String uid, boolean isSeen) {
            folder.setMessageFlag(uid, Flag.SEEN, isSeen);
        }

        @Override
        public void onFlaggedChanged(String uid, boolean isFlagged) {
            folder.setMessageFlag(uid, Flag.FLAGGED, isFlagged);
        }

        @Override
        public void onAnswered(String uid) {
            folder.setMessageFlag(uid, Flag.ANSWERED, true);
        }

        @Override
        public void onForwarded(String uid) {
            folder.setMessageFlag(uid, Flag.FORWARDED, true);
        }

        @Override
        public void onCommit() {
            commitSyncKey();
        }

        private void commitSyncKey() {
            if (syncKeyChanged) {
                // Only the last key given to updateSyncKey is written; if no call changed the key,
                // the stored value is left alone.
                folder.setFolderExtraString("syncKey", request.syncKey);
            }
        }

        @Override
        public boolean isInitialSync() {
            // A null key is not initial, since the comparison starts from the literal.
            return "0".equals(request.syncKey);
        }

        @Override
        public boolean updateSyncKey(String syncKey) {
            String previousSyncKey = request.syncKey;
            // A null previous key always counts as a change. Example: previous "0" and new "12"
            // returns true and marks the callbacks changed; a later "12" returns false, but the
            // mark stays.
            boolean isSyncKeyChanged = previousSyncKey == null || !previousSyncKey.equals(syncKey);
            if (!syncKeyChanged && isSyncKeyChanged) {
                syncKeyChanged = true;
            }
            // The in-memory key changes on every call; it reaches the folder store only in
            // onCommit.
            request.syncKey = syncKey;
            return isSyncKeyChanged;
        }

        @Override
        public void onSyncReset() {
            String folderId = request.serverId;
            // Clears the folder's entries in SyncStateStore; the request's sync key is not touched
            // here.
            syncStateStore.resetFolder(folderId);
        }
    }

    /**
     * A limit of 0 means no cap. Example: stored 100 with limit 50 returns 50 and saves it back,
     * so later calls read 50; with limit 0 the stored 100 is used.
     */
    private int resolveWindowSize(String folderId) {
        int currentWindowSize = syncStateStore.getWindowSize(folderId);
        int windowSizeLimit = getWindowSizeLimit();
        if (windowSizeLimit != 0 && currentWindowSize > windowSizeLimit) {
            currentWindowSize = windowSizeLimit;
            syncStateStore.setWindowSize(folderId, currentWindowSize);
        }
        return currentWindowSize;
    }

    private int getWindowSizeLimit() {
        return limits.getMaxWindowSize();
    }

    /**
     * Sorts per-uid delete statuses: 3 into deletedIds, 2 into failedIds, and 1 is dropped. Any
     * other value throws from the constructor, so one unknown code fails the whole deleteMessages
     * call.
     */
    private static class DeleteStatusResult implements DeleteResult {
        private List<String> deletedIds = new ArrayList<>();
        private List<String> failedIds = new ArrayList<>();

        public DeleteStatusResult(Map<String, Integer> deleteStatuses) {
            sortDeleteStatuses(deleteStatuses);
        }

        private void sortDeleteStatuses(Map<String, Integer> statuses) {
            for (Map.Entry<String, Integer> entry : statuses.entrySet()) {
                String uid = entry.getKey();
                int statusCode = entry.getValue();
                switch (statusCode) {
                    case 3:
                        deletedIds.add(uid);
                        break;
                    case 2:
                        failedIds.add(uid);
                        break;
                    case 1:
                        break;
                    default:
                        throw new IllegalStateException("Unknown EAS delete status: " + statusCode);
                }
            }
        }
    }
}
