/*
 * Carries out account mail work against the local store and the account's server. Each account
 * goes either to an IMAP store with an SMTP transport, when its store URI starts with "imap", or
 * to the injected backend for everything else. Public calls either run on the caller's thread or
 * post a Runnable to one daemon worker thread, so queued commands run one after another in the
 * order they were submitted. Most changes reach the local folder first and the server afterwards
 * from the queued task. Results go to the registered MessagingListeners plus an optional listener
 * given to the call, and folder syncs funnel through syncFolder.
 */
package com.melletix.k9.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.BackendManager;
import com.melletix.k9.backend.api.BackendApi;
import com.melletix.k9.backend.api.SyncListener;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.oauth.AuthTokenProvider;
import com.melletix.k9.mail.ssl.TrustedSocketFactory;
import com.melletix.k9.mail.store.RemoteFolderContent;
import com.melletix.k9.mail.store.RemoteFolderInfo;
import com.melletix.k9.mail.store.imap.ImapStore;
import com.melletix.k9.mail.transport.smtp.SmtpTransport;
import com.melletix.k9.mailstore.FolderType;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.k9.notification.NotificationCreator;
import com.melletix.k9.notification.NotificationStrategy;
import com.pelmetia.mobile.account.AccountRemover;

/**
 * Mail operations of the accounts: server checks, folder syncs, flags, moves, sending, and
 * removing an account's data. Background work runs one command at a time on a worker thread;
 * the local store is updated first, the server after it.
 */
public class MessagingController {
    private static final String TAG = "MessagingController";

    private final Context context;
    private final Preferences preferences;
    private final LocalStoreProvider localStoreProvider;
    /**
     * Each extension receives init(this) once, from the constructor.
     */
    private final List<ControllerExtension> controllerExtensions;
    /**
     * A copy-on-write set lets listeners be added or removed from any thread while the worker
     * iterates over a snapshot.
     */
    private final Set<MessagingListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * A single thread means commands never overlap; for example, a sync queued after a send waits
     * for the send to finish. Daemon threads do not keep the process alive on their own.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    public MessagingController(Context context, Preferences preferences, LocalStoreProvider localStoreProvider,
            List<ControllerExtension> controllerExtensions) {
        this.context = context.getApplicationContext();
        this.preferences = preferences;
        this.localStoreProvider = localStoreProvider;
        this.controllerExtensions = controllerExtensions;
        // Runs last, after every field (executor and listener set included) is assigned, so an
        // extension may already call into the controller from init.
        for (ControllerExtension extension : controllerExtensions) {
            extension.init(this);
        }
    }

    /** The controller held by the DI container. */
    public static MessagingController getInstance(Context context) {
        // The context argument is not used; the instance always comes from DI.
        return DI.get(MessagingController.class);
    }

    public void addListener(MessagingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessagingListener listener) {
        listeners.remove(listener);
    }

    private Set<MessagingListener> listeners(MessagingListener extra) {
        // A snapshot taken per callback round. Being a set, it notifies a per-call listener that
        // is also registered only once.
        Set<MessagingListener> all = new HashSet<>(listeners);
        if (extra != null) {
            all.add(extra);
        }
        return all;
    }

    private void run(Runnable command) {
        executor.execute(command);
    }

    // ---- servers

    private static boolean isImap(Account account) {
        // Any store URI starting with "imap" counts; a null URI sends the account down the backend
        // path.
        return account.getStoreUri() != null && account.getStoreUri().startsWith("imap");
    }

    private ImapStore imapStore(Account account) throws MessagingException {
        // A new ImapStore is built on every call. An IllegalArgumentException raised while
        // building it becomes a MessagingException, so callers deal with a single exception type.
        if (!isImap(account)) {
            throw new MessagingException("Account " + account.getDescription() + " has no IMAP server");
        }
        try {
            return new ImapStore(ImapStore.decodeUri(account.getStoreUri()), account, socketFactory(),
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), DI.get(AuthTokenProvider.class));
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Invalid incoming server settings", e);
        }
    }

    private SmtpTransport smtpTransport(Account account) throws MessagingException {
        String transportUri = account.getTransportUri();
        // A null transport URI, or one that does not start with "smtp", is rejected before any
        // connection is tried.
        if (transportUri == null || !transportUri.startsWith("smtp")) {
            throw new MessagingException("Account " + account.getDescription() + " has no SMTP server");
        }
        try {
            return new SmtpTransport(SmtpTransport.decodeUri(transportUri), socketFactory(), DI.get(AuthTokenProvider.class));
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Invalid outgoing server settings", e);
        }
    }

    /** The backend of a non-IMAP (Exchange ActiveSync) account. */
    private BackendApi backend(Account account) throws MessagingException {
        return DI.get(BackendManager.class).getBackend(account);
    }

    private TrustedSocketFactory socketFactory() {
        return DI.get(TrustedSocketFactory.class);
    }

    /** Logs in to the incoming server; throws (AuthenticationFailedException, ...) when that fails. */
    public void checkIncomingServer(Account account) throws MessagingException {
        if (isImap(account)) {
            imapStore(account).checkSettings();
        } else {
            backend(account).refreshFolderList();
        }
    }

    /**
     * Logs in to the outgoing server; throws when that fails. Exchange accounts send through
     * their incoming server, which {@link #checkIncomingServer(Account)} checks.
     */
    public void checkOutgoingServer(Account account) throws MessagingException {
        // For a backend account this does nothing and never throws.
        if (isImap(account)) {
            smtpTransport(account).checkSettings();
        }
    }

    /**
     * Checks the incoming (or outgoing) server in the background. A failure is logged and, when a
     * listener is given, reported to it as checkMailFailed.
     */
    public void checkServerSettings(final Account account, final boolean incoming, final MessagingListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (incoming) {
                        checkIncomingServer(account);
                    } else {
                        checkOutgoingServer(account);
                    }
                } catch (MessagingException | RuntimeException e) {
                    Log.w(TAG, "Server check failed", e);
                    if (listener != null) {
                        // String.valueOf gives the text "null" when the exception has no message.
                        listener.checkMailFailed(account, String.valueOf(e.getMessage()));
                    }
                }
            }
        });
    }

    /** Whether sent messages are stored on the server by the app (IMAP) rather than by the server. */
    public boolean supportsUpload(Account account) {
        return isImap(account);
    }

    // ---- sync

    /**
     * Synchronizes one folder in the background: new messages are downloaded, flags updated and
     * messages gone from the server removed locally. The listener (and every registered one)
     * hears synchronizeMailboxFinished or synchronizeMailboxFailed.
     */
    public void synchronizeMailbox(final Account account, final String folderServerId, final MessagingListener listener,
            Folder providedRemoteFolder) {
        run(new Runnable() {
            @Override
            public void run() {
                synchronizeMailboxSynchronous(account, folderServerId, listener);
            }
        });
    }

    private void synchronizeMailboxSynchronous(Account account, String folderServerId, MessagingListener listener) {
        // The listener snapshot is taken before the sync, so listeners registered while it runs
        // are not told about this result. Both synchronizeMailbox and checkMail call this method
        // on the worker thread.
        Set<MessagingListener> targets = listeners(listener);
        try {
            int[] result = syncFolder(account, folderServerId);
            for (MessagingListener l : targets) {
                l.synchronizeMailboxFinished(account, folderServerId, result[0], result[1]);
            }
        } catch (MessagingException | RuntimeException e) {
            Log.e(TAG, "Folder sync failed: " + folderServerId, e);
            // Falls back to the exception's class name, for example "NullPointerException", when
            // there is no message.
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            for (MessagingListener l : targets) {
                l.synchronizeMailboxFailed(account, folderServerId, message);
            }
        }
    }

    /** Returns [messages in folder, new messages]. */
    private int[] syncFolder(final Account account, String folderServerId) throws MessagingException {
        // The counts are read as soon as sync returns, so only a syncFinished call made before
        // then fills them; otherwise the result is [0, 0].
        if (!isImap(account)) {
            final int[] result = new int[2];
            backend(account).sync(folderServerId, new SyncListener() {
                @Override
                public void folderStatusChanged(String folder, int unreadMessageCount) {
                    // the unread count is read from the local store when shown
                }

                @Override
                public void syncFinished(String folder, int newMessages, int totalMessages) {
                    result[0] = totalMessages;
                    result[1] = newMessages;
                }
            });
            return result;
        }
        LocalStore localStore = localStoreProvider.getLocalStore(account);
        LocalFolder localFolder = localStore.getFolder(folderServerId);
        // A folder is created on its first sync and gets the INBOX type only when its id equals
        // the account's inbox id exactly.
        if (!localFolder.exists()) {
            localFolder.create(folderServerId, folderServerId.equals(account.getInboxFolder()) ? FolderType.INBOX
                    : FolderType.REGULAR);
        }
        localFolder.open(Folder.OPEN_MODE_RW);
        // A value of 0 means the folder was never synced before; it is passed as isOldMessage, so
        // the messages of a first sync count as old for notifications.
        long previousSync = localFolder.getLastUpdate();

        ImapStore store = imapStore(account);
        List<String> localUids = localFolder.getMessageUids();
        // A positive visible limit wins; otherwise the display count applies. For example, a
        // visible limit of 0 with a display count of 25 gives a limit of 25.
        int limit = localFolder.getVisibleLimit() > 0 ? localFolder.getVisibleLimit() : account.getDisplayCount();
        RemoteFolderContent remote = store.fetchFolder(folderServerId, limit, localUids);

        Set<String> remoteUids = new HashSet<>(remote.getUids());
        List<String> gone = new ArrayList<>();
        for (String uid : localUids) {
            // Uids starting with "local:", which sendMessage assigns, belong to messages the
            // server has never seen, so they survive even though the server does not list them.
            if (!remoteUids.contains(uid) && !uid.startsWith("local:")) {
                gone.add(uid);
            }
        }
        if (!gone.isEmpty()) {
            localFolder.destroyMessages(gone);
        }

        for (Map.Entry<String, Set<Flag>> entry : remote.getFlags().entrySet()) {
            // Only messages that were stored before this sync are compared, and flags reported for
            // unknown uids are skipped. localUids is a list, so each contains check is linear.
            LocalMessage localMessage = localUids.contains(entry.getKey()) ? localFolder.getMessage(entry.getKey()) : null;
            if (localMessage == null) {
                continue;
            }
            Set<Flag> remoteFlags = entry.getValue();
            // Only these four flags are mirrored from the server, and other local flags are left
            // alone. Each differing flag is written on its own: a remote {SEEN} on a local message
            // flagged FLAGGED sets SEEN and clears FLAGGED in two calls.
            for (Flag flag : EnumSet.of(Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED, Flag.FORWARDED)) {
                boolean set = remoteFlags.contains(flag);
                if (localMessage.isSet(flag) != set) {
                    localFolder.setFlags(Collections.singletonList(localMessage), EnumSet.of(flag), set);
                }
            }
        }

        int newMessages = 0;
        for (MimeMessage message : remote.getNewMessages()) {
            // Every message the server reports as new is stored, counted once and offered for a
            // notification.
            LocalMessage stored = localFolder.storeMessage(message, true);
            newMessages++;
            notifyNewMessage(account, localFolder, stored, previousSync == 0);
        }

        localFolder.setLastChecked(System.currentTimeMillis());
        // Set when the server holds more than the limit; for example, 120 messages with a limit of
        // 25 sets it to true.
        localFolder.setMoreMessages(remote.getTotalMessageCount() > limit);
        // The order matches synchronizeMailboxFinished: total first, then new.
        return new int[] { remote.getTotalMessageCount(), newMessages };
    }

    private void notifyNewMessage(Account account, LocalFolder folder, LocalMessage message, boolean isOldMessage) {
        // Any failure is logged and swallowed, so a notification problem never fails the sync.
        try {
            NotificationStrategy strategy = DI.get(NotificationStrategy.class);
            if (strategy.shouldNotifyForMessage(account, folder, message, isOldMessage)) {
                DI.get(NotificationCreator.class).addNewMailNotification(account, message,
                        folder.getUnreadMessageCount());
            }
        } catch (MessagingException | RuntimeException e) {
            Log.w(TAG, "No new-mail notification", e);
        }
    }

    /**
     * Reads the server's folder list into the local store and picks the special folders
     * (sent, drafts, trash, spam, archive) by name where the account has none yet.
     */
    public void refreshFolderList(Account account) throws MessagingException {
        LocalStore localStore = localStoreProvider.getLocalStore(account);
        if (!isImap(account)) {
            backend(account).refreshFolderList();
            localStore.createFolder(account.getOutboxFolder(), "Outbox", FolderType.OUTBOX);
            // The server's folder ids name no folder's role: the types it gave them do.
            for (LocalFolder folder : localStore.getFolders()) {
                // The inbox is always reassigned from the folder types, while other roles only
                // fill empty slots through assignSpecialFolder.
                if (folder.getType() == FolderType.INBOX) {
                    account.setInboxFolder(folder.getServerId());
                } else {
                    assignSpecialFolder(account, folder.getServerId(), folder.getType());
                }
            }
            preferences.saveAccount(account);
            return;
        }
        // For IMAP, each folder's role is guessed from its server id before the folder is created
        // with that type.
        List<RemoteFolderInfo> remoteFolders = imapStore(account).getFolders();
        for (RemoteFolderInfo remoteFolder : remoteFolders) {
            FolderType type = guessFolderType(account, remoteFolder.getServerId());
            localStore.createFolder(remoteFolder.getServerId(), remoteFolder.getName(), type);
            assignSpecialFolder(account, remoteFolder.getServerId(), type);
        }
        localStore.createFolder(account.getOutboxFolder(), "Outbox", FolderType.OUTBOX);
        preferences.saveAccount(account);
    }

    private static FolderType guessFolderType(Account account, String serverId) {
        // An inbox match ignores case. Otherwise only the last path segment is compared,
        // lowercased with Locale.US so the result does not depend on the device locale:
        // "INBOX.Sent Items" becomes "sent items" and gives SENT, "Mail/Junk" gives SPAM, and
        // "Sent.Old" gives REGULAR.
        if (serverId.equalsIgnoreCase(account.getInboxFolder())) {
            return FolderType.INBOX;
        }
        String name = serverId.toLowerCase(Locale.US);
        // lastIndexOf returns -1 when the character is absent, so the max picks whichever
        // separator comes later, or -1 when there is none.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('.'));
        if (separator >= 0) {
            name = name.substring(separator + 1);
        }
        if (name.equals("sent") || name.equals("sent items") || name.equals("sent mail") || name.equals("sent messages")) {
            return FolderType.SENT;
        } else if (name.equals("drafts") || name.equals("draft")) {
            return FolderType.DRAFTS;
        } else if (name.equals("trash") || name.equals("deleted items") || name.equals("deleted messages")
                || name.equals("bin")) {
            return FolderType.TRASH;
        } else if (name.equals("spam") || name.equals("junk") || name.equals("junk e-mail") || name.equals("junk email")) {
            return FolderType.SPAM;
        } else if (name.equals("archive") || name.equals("archives") || name.equals("all mail")) {
            return FolderType.ARCHIVE;
        }
        return FolderType.REGULAR;
    }

    private static void assignSpecialFolder(Account account, String serverId, FolderType type) {
        // A role is filled only while it is still null, so an already chosen folder is never
        // replaced, and among several matches the first one met wins.
        switch (type) {
            case SENT:
                if (account.getSentFolder() == null) {
                    account.setSentFolder(serverId);
                }
                break;
            case DRAFTS:
                if (account.getDraftsFolder() == null) {
                    account.setDraftsFolder(serverId);
                }
                break;
            case TRASH:
                if (account.getTrashFolder() == null) {
                    account.setTrashFolder(serverId);
                }
                break;
            case SPAM:
                if (account.getSpamFolder() == null) {
                    account.setSpamFolder(serverId);
                }
                break;
            case ARCHIVE:
                if (account.getArchiveFolder() == null) {
                    account.setArchiveFolder(serverId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the account's mail in the background: refreshes the folder list, then syncs the
     * inbox and every folder whose sync class the account's sync mode includes. The listener
     * hears checkMailFinished, or checkMailFailed with the reason.
     */
    public void checkMail(final Account account, boolean ignoreLastCheckedTime, final MessagingListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                Set<MessagingListener> targets = listeners(listener);
                try {
                    // The folder list is refreshed first, so folders new on the server are in the
                    // local store before the loop. An exception here skips every sync and is
                    // reported as checkMailFailed.
                    refreshFolderList(account);
                    LocalStore localStore = localStoreProvider.getLocalStore(account);
                    for (LocalFolder folder : localStore.getFolders()) {
                        String serverId = folder.getServerId();
                        // The outbox is local only and is never synced.
                        if (serverId.equals(account.getOutboxFolder())) {
                            continue;
                        }
                        boolean isInbox = serverId.equals(account.getInboxFolder());
                        // The inbox always syncs; any other folder syncs only when isModeMismatch
                        // reports no mismatch between the account's sync mode and the folder's
                        // sync class.
                        if (isInbox || !LocalFolder.isModeMismatch(account.getFolderSyncMode(), folder.getSyncClass())) {
                            // A folder's failure is caught inside and reported as
                            // synchronizeMailboxFailed, so it neither stops the loop nor turns the
                            // check into checkMailFailed.
                            synchronizeMailboxSynchronous(account, serverId, listener);
                        }
                    }
                    for (MessagingListener l : targets) {
                        l.checkMailFinished(account);
                    }
                } catch (MessagingException | RuntimeException e) {
                    Log.e(TAG, "Mail check failed", e);
                    String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    for (MessagingListener l : targets) {
                        l.checkMailFailed(account, reason);
                    }
                }
            }
        });
    }

    // ---- messages

    /** The stored message with its complete content; null when it is not stored. */
    public LocalMessage loadMessage(Account account, String folderServerId, String uid) throws MessagingException {
        // Runs on the caller's thread.
        LocalFolder localFolder = localStoreProvider.getLocalStore(account).getFolder(folderServerId);
        localFolder.open(Folder.OPEN_MODE_RW);
        LocalMessage message = localFolder.getMessage(uid);
        if (message == null) {
            return null;
        }
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.BODY);
        // Fills the envelope and body from the local store; no listener is passed.
        localFolder.fetch(Collections.singletonList(message), fp, null);
        if (!message.isSet(Flag.SEEN)) {
            // Opening an unread message marks it seen: setFlag changes the local store at once and
            // queues the server update.
            setFlag(account, folderServerId, Collections.singletonList(message), Flag.SEEN, true);
        }
        return message;
    }

    /** Sets or clears a flag on the messages, locally at once and then on the server. */
    public void setFlag(final Account account, final String folderServerId, final List<LocalMessage> messages,
            final Flag flag, final boolean newState) {
        // The uids are collected before the task is queued, so the task needs no local store. If
        // the local update throws, the server is never asked.
        final List<String> uids = new ArrayList<>();
        try {
            LocalFolder localFolder = localStoreProvider.getLocalStore(account).getFolder(folderServerId);
            localFolder.open(Folder.OPEN_MODE_RW);
            localFolder.setFlags(messages, EnumSet.of(flag), newState);
            for (LocalMessage message : messages) {
                uids.add(message.getUid());
            }
        } catch (MessagingException e) {
            Log.e(TAG, "Unable to set flag locally", e);
            return;
        }
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isImap(account)) {
                        imapStore(account).setFlag(folderServerId, uids, flag, newState);
                    } else {
                        backend(account).setFlag(folderServerId, uids, flag, newState);
                    }
                } catch (MessagingException e) {
                    // A server failure is only logged, leaving the local flag changed. For IMAP,
                    // the next syncFolder sets SEEN, FLAGGED, ANSWERED and FORWARDED back to the
                    // server's state.
                    Log.e(TAG, "Unable to set flag on the server", e);
                }
            }
        });
    }

    /** Moves the message to the trash folder, or deletes it when it is in the trash already. */
    public void deleteMessage(final MessageReference reference, final MessagingListener listener) {
        final Account account = preferences.getAccount(reference.getAccountUuid());
        // An unknown account uuid makes the call do nothing.
        if (account == null) {
            return;
        }
        String trash = account.getTrashFolder();
        // With a trash folder set and the message elsewhere, deleting means moving it to the
        // trash. A message already in the trash, or any message of an account without a trash
        // folder, is destroyed locally and on the server.
        if (trash != null && !trash.equals(reference.getFolderServerId())) {
            moveMessage(account, reference.getFolderServerId(), reference, trash);
            return;
        }
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalFolder localFolder = localStoreProvider.getLocalStore(account).getFolder(reference.getFolderServerId());
                    localFolder.open(Folder.OPEN_MODE_RW);
                    // The local copy goes first; if that throws, the server is not asked.
                    localFolder.destroyMessages(Collections.singletonList(reference.getUid()));
                    List<String> uids = Collections.singletonList(reference.getUid());
                    if (isImap(account)) {
                        imapStore(account).deleteMessages(reference.getFolderServerId(), uids);
                    } else {
                        backend(account).deleteMessages(reference.getFolderServerId(), uids);
                    }
                } catch (MessagingException e) {
                    Log.e(TAG, "Unable to delete message", e);
                }
            }
        });
    }

    public void moveMessage(Account account, String sourceFolder, MessageReference reference, String destinationFolder) {
        copyOrMove(account, sourceFolder, reference, destinationFolder, true);
    }

    public void copyMessage(Account account, String sourceFolder, MessageReference reference, String destinationFolder) {
        copyOrMove(account, sourceFolder, reference, destinationFolder, false);
    }

    /**
     * The local store changes at once; the server after it. An IMAP server's copy arrives with the
     * destination folder's sync, which runs straight after, under the uid the server gave it.
     */
    private void copyOrMove(final Account account, final String sourceFolder, final MessageReference reference,
            final String destinationFolder, final boolean move) {
        final List<String> uids = Collections.singletonList(reference.getUid());
        final List<String> copyUids;
        final LocalFolder destination;
        try {
            LocalStore localStore = localStoreProvider.getLocalStore(account);
            LocalFolder source = localStore.getFolder(sourceFolder);
            source.open(Folder.OPEN_MODE_RW);
            LocalMessage message = source.getMessage(reference.getUid());
            if (message == null) {
                return;
            }
            // The destination comes from createFolder, with its id as the name and no type.
            destination = localStore.createFolder(destinationFolder, destinationFolder, null);
            destination.open(Folder.OPEN_MODE_RW);
            // Only backend accounts get a local copy at once; copyUids holds the uid that copy
            // received locally. For IMAP it stays null, and the copy arrives with the
            // destination's sync instead.
            copyUids = isImap(account) ? null : source.copyMessages(Collections.singletonList(message), destination);
            if (move) {
                // For a move, the source message disappears locally before the server is
                // contacted.
                source.destroyMessages(uids);
            }
        } catch (MessagingException e) {
            Log.e(TAG, "Unable to " + (move ? "move" : "copy") + " message", e);
            return;
        }
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isImap(account)) {
                        imapStore(account).copyMessages(sourceFolder, uids, destinationFolder, move);
                        // A direct call, so listeners get no synchronizeMailboxFinished for it,
                        // though new-mail notifications may still fire.
                        syncFolder(account, destinationFolder);
                    } else if (move) {
                        // The local copy takes the id the server gave the moved message.
                        String newUid = backend(account).moveMessages(sourceFolder, destinationFolder, uids).get(uids.get(0));
                        // Without a new id from the server, the local copy keeps the uid it got
                        // from copyMessages.
                        if (newUid != null) {
                            destination.changeUid(copyUids.get(0), newUid);
                        }
                    }
                } catch (MessagingException e) {
                    Log.e(TAG, "Unable to " + (move ? "move" : "copy") + " message on the server", e);
                }
            }
        });
    }

    /**
     * Sends the message through the outgoing server in the background; a copy goes to the sent
     * folder (for IMAP accounts the server's, when sent messages are uploaded). On failure the message stays
     * in the outbox flagged X_SEND_FAILED.
     */
    public void sendMessage(final Account account, final Message message, final MessagingListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                LocalFolder outbox = null;
                try {
                    LocalStore localStore = localStoreProvider.getLocalStore(account);
                    outbox = localStore.createFolder(account.getOutboxFolder(), "Outbox", FolderType.OUTBOX);
                    outbox.open(Folder.OPEN_MODE_RW);
                    // The "local:" prefix protects the message from removal as missing from the
                    // server in syncFolder.
                    if (message.getUid() == null) {
                        message.setUid("local:" + java.util.UUID.randomUUID().toString());
                    }
                    // Stored before sending, so a failed send leaves the message in the outbox
                    // where it can be flagged below.
                    outbox.storeMessage(message, true);
                    if (isImap(account)) {
                        smtpTransport(account).sendMessage(message);
                    } else if (message instanceof MimeMessage) {
                        backend(account).sendMessage((MimeMessage) message);
                    } else {
                        throw new MessagingException("Only MIME messages can be sent");
                    }
                    message.setFlag(Flag.SEEN, true);
                    // Removed from the outbox only after the transport or backend has returned
                    // without throwing.
                    outbox.destroyMessages(Collections.singletonList(message.getUid()));
                    String sent = account.getSentFolder();
                    // Only IMAP accounts with a sent folder keep a copy here; backend accounts
                    // keep none through this method.
                    if (sent != null && isImap(account)) {
                        LocalFolder sentFolder = localStore.createFolder(sent, sent, FolderType.SENT);
                        if (account.isUploadSentMessages()) {
                            // The server's copy comes with the folder's sync, under the uid the server gave it.
                            imapStore(account).appendMessage(sent, message);
                            // Syncing straight after the append brings the server's copy in under
                            // the uid the server gave it.
                            syncFolder(account, sent);
                        } else {
                            sentFolder.open(Folder.OPEN_MODE_RW);
                            // A copy kept only locally, under the message's own uid, which may be
                            // a "local:" one.
                            sentFolder.storeMessage(message, true);
                        }
                    }
                } catch (MessagingException e) {
                    Log.e(TAG, "Sending failed", e);
                    // A null outbox means the failure came before the outbox was opened, so there
                    // is nothing to flag. A failure after the send, such as during the sent-folder
                    // upload, also lands here, and by then the outbox copy is gone, so nothing is
                    // flagged when the lookup finds no message.
                    if (outbox != null) {
                        try {
                            LocalMessage failed = outbox.getMessage(message.getUid());
                            if (failed != null) {
                                failed.setFlag(Flag.X_SEND_FAILED, true);
                            }
                        } catch (MessagingException ignored) {
                            // the send failure is logged above
                        }
                    }
                }
            }
        });
    }

    // ---- accounts

    /** Removes the account's local mail and the account itself. */
    public void deleteAccount(Account account) {
        try {
            // A failed store deletion is only logged; the instance is still dropped and the
            // account is still deleted.
            localStoreProvider.getLocalStore(account).delete();
        } catch (MessagingException e) {
            Log.e(TAG, "Unable to delete local store", e);
        }
        // Dropped after the delete and before the account is removed from preferences.
        localStoreProvider.removeInstance(account);
        preferences.deleteAccount(account);
    }

    /**
     * The server ordered a remote wipe: every local trace of the account (its mail, the account
     * and the app's settings for it) is removed, as the app's AccountRemover does.
     */
    public void performRemoteWipe(Account account) {
        // Everything is handed to AccountRemover; nothing here touches the local store directly.
        DI.get(AccountRemover.class).removeAccount(account);
    }

    /**
     * The device administrator was disabled, so the device no longer enforces the server's
     * security policy: the account's local mail is removed.
     */
    public void handleDeviceAdminDisabled(Account account) {
        try {
            // Unlike deleteAccount, the account and its store remain and only their contents are
            // cleared; a failure is logged and not rethrown.
            localStoreProvider.getLocalStore(account).clear();
        } catch (MessagingException e) {
            Log.e(TAG, "Unable to clear local store", e);
        }
    }
}
