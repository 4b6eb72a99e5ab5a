/*
 * Implements BackendApi for Exchange ActiveSync by handing each operation to a protocol helper
 * that shares one BackendAccount. EasSyncer handles folder sync, flags and deletes, MoveFetcher
 * handles moves, MessageAppender handles sending, and FolderSyncOperation refreshes the folder
 * list. BackendAccount reads and writes its account-wide protocol state through the
 * FolderRepository, while per-folder sync keys and retry values live in each BackendFolder.
 * Folder-list changes reach local storage through StorageFolderSyncListener. A PolicyException
 * from a sync or folder refresh turns on the security lock before it propagates, and failed
 * results become MessagingException.
 */
package com.melletix.k9.backend.eas;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.backend.api.BackendApi;
import com.melletix.k9.backend.api.BackendFolder;
import com.melletix.k9.backend.api.FolderRepository;
import com.melletix.k9.backend.api.SyncListener;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.eas.EasMessage;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.mail.oauth.AuthTokenProvider;
import com.melletix.k9.mailstore.FolderType;
import com.melletix.k9.protocol.eas.EasAccount;
import com.melletix.k9.protocol.eas.EasOperation;
import com.melletix.k9.protocol.eas.EasServerSettings;
import com.melletix.k9.protocol.eas.EasSettings;
import com.melletix.k9.protocol.eas.FolderSyncOperation;
import com.melletix.k9.protocol.eas.PolicyException;
import com.melletix.k9.protocol.eas.PolicyManager;
import com.melletix.k9.protocol.eas.listener.FolderSyncListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exchange ActiveSync backend of one account. Protocol state (policy key, folder sync key,
 * protocol version) is kept as extra values of the account's local store.
 */
public class EasBackend implements BackendApi {
    /**
     * Keys of account-wide values in the FolderRepository, read by BackendAccount's constructor
     * and written by its save.
     */
    private static final String EXTRA_POLICY_KEY = "easPolicyKey";
    private static final String EXTRA_FOLDER_SYNC_KEY = "easFolderSyncKey";
    private static final String EXTRA_PROTOCOL_VERSION = "easProtocolVersion";
    /**
     * Keys of per-folder values in a BackendFolder: the sync key read by sync, plus the retry
     * count and pending flag set through the public retry methods.
     */
    private static final String FOLDER_EXTRA_SYNC_KEY = "syncKey";
    private static final String FOLDER_EXTRA_RETRY_COUNT = "retryCount";
    private static final String FOLDER_EXTRA_RETRY_PENDING = "retryPending";
    /**
     * Timeout passed to the token provider each time getAuthorization asks for an OAuth token.
     */
    private static final long TOKEN_TIMEOUT_MILLIS = 30000;

    private final Context context;
    private final FolderRepository backendStorage;
    private final SyncStateStore syncStateStore;
    private final PolicyManager policyManager;
    private final EasSecurityLock securityLock;
    private final AuthTokenProvider authTokenProvider;
    private final String deviceId;
    private final BackendAccount account;
    private final EasSyncer syncer;
    private final MoveFetcher moveFetcher;
    private final MessageAppender messageAppender;

    /**
     * @param authTokenProvider supplies OAuth tokens; null for accounts that log in with a password
     */
    public EasBackend(Context context, String email, ServerSettings serverSettings,
            AuthTokenProvider authTokenProvider, FolderRepository backendStorage, SyncStateStore syncStateStore,
            MessageRetrievalListener messageRetrievalListener, String deviceId, PolicyManager policyManager,
            EasSecurityLock securityLock) {
        this.context = context;
        this.backendStorage = backendStorage;
        this.syncStateStore = syncStateStore;
        this.policyManager = policyManager;
        this.securityLock = securityLock;
        this.authTokenProvider = authTokenProvider;
        this.deviceId = deviceId;
        // This must follow the assignments above, because the inner BackendAccount constructor
        // reads backendStorage. The helpers below are all given this same account, so they share
        // its keys and settings.
        this.account = new BackendAccount(email, serverSettings);
        this.syncer = new EasSyncer(context, account, backendStorage, syncStateStore, messageRetrievalListener,
                policyManager, policyManager.getDevicePolicy());
        this.moveFetcher = new MoveFetcher(context, account);
        this.messageAppender = new MessageAppender(context, account);
    }

    @Override
    public void refreshFolderList() throws MessagingException {
        try {
            // The listener writes folder changes to backendStorage. The operation's result code is
            // then turned into an exception by checkResult.
            checkResult(new FolderSyncOperation(context, account, new StorageFolderSyncListener()).performOperation());
        } catch (PolicyException e) {
            // The lock is enabled before the exception is rethrown, so it is on whatever the
            // caller does with the exception.
            securityLock.enable();
            throw e;
        }
    }

    @Override
    public void sync(String folderServerId, SyncListener listener) throws MessagingException {
        String syncKey = backendStorage.getFolder(folderServerId).getFolderExtraString(FOLDER_EXTRA_SYNC_KEY);
        // A missing key, or the stored key "0", marks the folder as never synced, so the syncer
        // runs an initial sync. Any other stored key continues from that point.
        boolean initialSync = syncKey == null || "0".equals(syncKey);
        try {
            if (!syncer.syncFolder(folderServerId, listener, null, initialSync)) {
                throw new MessagingException("Sync of folder " + folderServerId + " failed");
            }
        } catch (PolicyException e) {
            securityLock.enable();
            throw e;
        }
    }

    /**
     * Only the read state and the follow-up flag exist on the server; other flags stay local.
     */
    @Override
    public void setFlag(String folderServerId, List<String> messageServerIds, Flag flag, boolean newState)
            throws MessagingException {
        // Returning normally means the controller gets no error and no server call is made for
        // these flags.
        if (flag != Flag.SEEN && flag != Flag.FLAGGED) {
            return;
        }
        if (!syncer.updateFlags(folderServerId, messageServerIds, flag, newState)) {
            throw new MessagingException("Changing flag " + flag + " failed");
        }
    }

    @Override
    public void deleteMessages(String folderServerId, List<String> messageServerIds) throws MessagingException {
        syncer.deleteMessages(folderServerId, messageServerIds);
    }

    @Override
    public Map<String, String> moveMessages(String sourceFolderServerId, String targetFolderServerId,
            List<String> messageServerIds) throws MessagingException {
        return moveFetcher.moveMessages(sourceFolderServerId, targetFolderServerId, messageServerIds).getServerIds();
    }

    @Override
    public void sendMessage(MimeMessage message) throws MessagingException {
        try {
            // A message that is already an EasMessage is used as is. Any other MimeMessage is
            // written to bytes and parsed back as one, and an IOException from either step becomes
            // a MessagingException below.
            EasMessage easMessage = message instanceof EasMessage ? (EasMessage) message
                    : EasMessage.parse(new ByteArrayInputStream(message.toByteArray()));
            // appendMessage reports failure by returning false, which is turned into an exception
            // here.
            if (!messageAppender.appendMessage(easMessage)) {
                throw new MessagingException("Sending the message failed");
            }
        } catch (IOException e) {
            throw new MessagingException("Sending the message failed", e);
        }
    }

    public int getRetryCount(String serverId) {
        String value = backendStorage.getFolder(serverId).getFolderExtraString(FOLDER_EXTRA_RETRY_COUNT);
        // A folder with no stored count reads as 0. Otherwise the decimal string written by
        // setRetryCount is parsed back: a count of 3 is stored as "3".
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setRetryCount(String serverId, int count) {
        backendStorage.getFolder(serverId).setFolderExtraString(FOLDER_EXTRA_RETRY_COUNT, Integer.toString(count));
    }

    public void setRetryPending(String serverId, boolean pending) {
        // Stored as the string "true" or "false".
        backendStorage.getFolder(serverId).setFolderExtraString(FOLDER_EXTRA_RETRY_PENDING, Boolean.toString(pending));
    }

    /**
     * The authentication code is tested first, so it raises AuthenticationFailedException rather
     * than the generic error. Any other negative result fails with its number in the message, and
     * zero or positive results pass.
     */
    private static void checkResult(int result) throws MessagingException {
        if (result == EasOperation.RESULT_AUTHENTICATION_ERROR) {
            throw new AuthenticationFailedException("Authentication failed");
        } else if (result < 0) {
            throw new MessagingException("EAS command failed with result " + result);
        }
    }

    /**
     * Mail folder types of FolderSync; other types (calendar, contacts, ...) are not stored.
     */
    private static FolderType toFolderType(int easType) {
        // A null result makes onFolderAdded skip the folder and onFolderChanged leave it
        // unchanged. For example, type 12 becomes a REGULAR folder, while type 1 falls to the
        // default and is dropped.
        switch (easType) {
            case 2:
                return FolderType.INBOX;
            case 3:
                return FolderType.DRAFTS;
            case 4:
                return FolderType.TRASH;
            case 5:
                return FolderType.SENT;
            case 12:
                return FolderType.REGULAR;
            default:
                return null;
        }
    }

    /**
     * Applies FolderSync callbacks to backendStorage. Between onSyncReset and onSyncCommitted, it
     * tracks which local folders the server has not listed again and deletes those at commit.
     * Without a reset the list stays null, and a commit deletes nothing.
     */
    private class StorageFolderSyncListener implements FolderSyncListener {
        /**
         * Local folders not reported again since the server reset the hierarchy; null without a
         * reset.
         */
        private List<String> unreportedFolders;

        @Override
        public void onFolderAdded(String serverId, String parentId, int type, String displayName) {
            // Non-mail types return here, before the folder is struck from unreportedFolders.
            FolderType folderType = toFolderType(type);
            if (folderType == null) {
                return;
            }
            if (unreportedFolders != null) {
                unreportedFolders.remove(serverId);
            }
            // After a reset the server reports known folders again.
            if (backendStorage.getFolderServerIds().contains(serverId)) {
                backendStorage.changeFolder(serverId, displayName, folderType);
            } else {
                backendStorage.createFolder(serverId, displayName, folderType);
            }
        }

        @Override
        public void onFolderRemoved(String serverId) {
            // Only folders known locally are deleted, so removing a skipped non-mail folder does
            // nothing. deleteFolders takes a list, hence the one-element list.
            if (backendStorage.getFolderServerIds().contains(serverId)) {
                List<String> folders = new ArrayList<>();
                folders.add(serverId);
                backendStorage.deleteFolders(folders);
            }
        }

        @Override
        public void onFolderChanged(String serverId, String parentId, int type, String displayName) {
            FolderType folderType = toFolderType(type);
            // Unlike onFolderAdded, the folder is struck from unreportedFolders before its type is
            // checked. A change to a non-mail type therefore still keeps the local folder from
            // deletion at commit.
            if (unreportedFolders != null) {
                unreportedFolders.remove(serverId);
            }
            // Folders unknown locally are not created here, and non-mail types leave the stored
            // folder as it was.
            if (folderType != null && backendStorage.getFolderServerIds().contains(serverId)) {
                backendStorage.changeFolder(serverId, displayName, folderType);
            }
        }

        /**
         * After a reset, local folders the server did not report again are gone on the server.
         */
        @Override
        public void onSyncCommitted() {
            // With local folders A and B plus the outbox, a reset that lists only A deletes B
            // here. The list is then reset to null, so a later commit without a reset deletes
            // nothing.
            if (unreportedFolders != null && !unreportedFolders.isEmpty()) {
                backendStorage.deleteFolders(unreportedFolders);
            }
            unreportedFolders = null;
        }

        /**
         * The local-only outbox is never reported by the server, so it is kept.
         */
        @Override
        public void onSyncReset() {
            // Snapshot of all local folder ids taken at the reset. Each folder the server lists
            // again is removed from this copy.
            unreportedFolders = new ArrayList<>(backendStorage.getFolderServerIds());
            unreportedFolders.remove(Account.OUTBOX);
        }
    }

    /**
     * The account the protocol operations run with; its state lives in the backend storage.
     */
    public class BackendAccount extends EasAccount {
        BackendAccount(String email, ServerSettings settings) {
            emailAddress = email;
            serverSettings = new EasServerSettings();
            serverSettings.username = settings.username;
            serverSettings.password = settings.password;
            // Port 443 or -1 gives just the host, while port 8443 gives "host:8443".
            serverSettings.serverUrl = settings.port == -1 || settings.port == 443
                    ? settings.host : settings.host + ":" + settings.port;
            // Only SSL_TLS_REQUIRED sets FLAG_SSL. Every other connection security leaves the
            // flags at 0.
            serverSettings.flags = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED
                    ? EasServerSettings.FLAG_SSL : 0;
            // Both may be null when nothing has been saved yet.
            policyKey = backendStorage.getExtraString(EXTRA_POLICY_KEY);
            protocolVersion = backendStorage.getExtraString(EXTRA_PROTOCOL_VERSION);
            String storedFolderSyncKey = backendStorage.getExtraString(EXTRA_FOLDER_SYNC_KEY);
            // folderSyncKey is overwritten only when a value is stored, so a first run keeps the
            // value EasAccount starts with.
            if (storedFolderSyncKey != null) {
                folderSyncKey = storedFolderSyncKey;
            }
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public boolean isSaved() {
            return true;
        }

        @Override
        public void save() {
            // Writes all three values every time, null ones included, to the account-wide store
            // that the constructor reads back.
            backendStorage.setExtraString(EXTRA_POLICY_KEY, policyKey);
            backendStorage.setExtraString(EXTRA_FOLDER_SYNC_KEY, folderSyncKey);
            backendStorage.setExtraString(EXTRA_PROTOCOL_VERSION, protocolVersion);
        }

        @Override
        public EasSettings getSettings() {
            // Reads the device policy on every call.
            return policyManager.getDevicePolicy();
        }

        @Override
        public String getAuthorization() {
            // Password accounts use EasAccount's own authorization. With a provider, an OAuth
            // token for the username is fetched on every call, with TOKEN_TIMEOUT_MILLIS as the
            // timeout, and sent as a Bearer value.
            if (authTokenProvider == null) {
                return super.getAuthorization();
            }
            return "Bearer " + authTokenProvider.getToken(serverSettings.username, TOKEN_TIMEOUT_MILLIS);
        }

        @Override
        public void onRemoteWipe() {
            // A remote wipe ordered by the server is handed to the sync state store.
            syncStateStore.remoteWipe();
        }

        @Override
        public void onPolicyNotMet() {
            // This is the same lock that a PolicyException enables in refreshFolderList and sync.
            securityLock.enable();
        }
    }
}
