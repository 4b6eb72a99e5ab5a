/*
 * Reads a WBXML Sync response for one email folder and turns it into listener calls. parse checks
 * the top-level status and hands each Collection to parseCollection. That method holds back the
 * sync key while parseCommands and parseResponses pass every item to parseItem. parseItem records
 * response statuses and reports deletions, state changes or whole messages through the
 * EmailSyncCallback. The new key is committed only after a collection ends without a rejected-key
 * status, and messagesFinished runs once the whole response has been read.
 */
package com.melletix.k9.protocol.eas.adapter;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.eas.EasMessage;
import com.melletix.k9.mail.eas.EasMessageInfo;
import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.protocol.eas.CommandStatusException;
import com.melletix.k9.protocol.eas.FolderSyncRequiredException;
import com.melletix.k9.protocol.eas.listener.EmailSyncCallback;
import com.melletix.k9.protocol.eas.listener.FolderListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Parses the Sync response for one email collection. Sync state goes to the FolderListener; when it
 * is an EmailSyncCallback, added, fetched, changed and deleted messages are reported to it too. The
 * key is committed only after the whole collection was applied.
 */
public class SyncParser extends Parser {
    /**
     * Used by checkStatus and parseCollection: 1 is success, 3 inside a collection resets the
     * folder, and 12 throws FolderSyncRequiredException.
     */
    private static final int STATUS_OK = 1;
    private static final int STATUS_INVALID_SYNC_KEY = 3;
    private static final int STATUS_FOLDER_HIERARCHY_CHANGED = 12;

    /**
     * When null, any CollectionId is accepted; otherwise a different id aborts parsing.
     */
    private final String mailboxServerId;
    private final FolderListener listener;
    /**
     * Null when the listener is only a FolderListener; then message events are dropped, and only
     * the sync key, reset and response statuses take effect.
     */
    private final EmailSyncCallback emailCallback;
    private final MessageRetrievalListener messageListener;
    /** Per-item statuses from the Responses section, keyed by server id. */
    private final Map<String, Integer> folderStatuses = new HashMap<String, Integer>();
    /**
     * Only ever set to true, so a single collection with MoreAvailable is enough.
     */
    private boolean moreAvailable;
    /**
     * Running count of reported messages across all collections; the first message is number 1.
     */
    private int messageCount;

    public SyncParser(InputStream in, String mailboxServerId, FolderListener listener,
            MessageRetrievalListener messageListener) throws IOException {
        super(in);
        this.mailboxServerId = mailboxServerId;
        this.listener = listener;
        this.emailCallback = listener instanceof EmailSyncCallback ? (EmailSyncCallback) listener : null;
        this.messageListener = messageListener;
    }

    public void parse() throws IOException, CommandStatusException {
        if (nextTag(0) != SYNC) {
            throw new IOException("Not a Sync response");
        }
        while (nextTag(SYNC) != END) {
            if (tag == SYNC_STATUS) {
                // At this level, status 3 gets no special handling and throws
                // CommandStatusException; only inside a collection does it mean a reset.
                checkStatus(getValueInt());
            } else if (tag == SYNC_COLLECTIONS) {
                while (nextTag(SYNC_COLLECTIONS) != END) {
                    if (tag == SYNC_COLLECTION) {
                        parseCollection();
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        // Reached only when the whole response was read without an exception.
        if (messageListener != null) {
            messageListener.messagesFinished(messageCount);
        }
    }

    public Map<String, Integer> getFolderStatuses() {
        // Returns the field itself rather than a copy, so changes made by the caller affect the
        // parser's map.
        return folderStatuses;
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    private void checkStatus(int status) throws CommandStatusException {
        if (status == STATUS_FOLDER_HIERARCHY_CHANGED) {
            throw new FolderSyncRequiredException();
        } else if (status != STATUS_OK) {
            throw new CommandStatusException(status);
        }
    }

    private void parseCollection() throws IOException, CommandStatusException {
        // The key is held back and applied only after the collection's end tag, so every command
        // is applied before the key is stored.
        String syncKey = null;
        boolean reset = false;
        while (nextTag(SYNC_COLLECTION) != END) {
            switch (tag) {
                case SYNC_SYNC_KEY:
                    syncKey = getValue();
                    break;
                case SYNC_COLLECTION_ID:
                    String collectionId = getValue();
                    // A mismatched collection throws before its key is stored, so nothing from it
                    // is committed.
                    if (mailboxServerId != null && !mailboxServerId.equals(collectionId)) {
                        throw new IOException("Sync response for unexpected collection " + collectionId);
                    }
                    break;
                case SYNC_STATUS:
                    int status = getValueInt();
                    // A rejected key resets the folder and suppresses the commit below, even if
                    // the SyncKey element came earlier.
                    if (status == STATUS_INVALID_SYNC_KEY) {
                        reset = true;
                        listener.onSyncReset();
                    } else {
                        checkStatus(status);
                    }
                    break;
                case SYNC_MORE_AVAILABLE:
                    moreAvailable = true;
                    skipTag();
                    break;
                case SYNC_COMMANDS:
                    parseCommands();
                    break;
                case SYNC_RESPONSES:
                    parseResponses();
                    break;
                default:
                    skipTag();
            }
        }
        // Example: SyncKey "5" with status 1 calls updateSyncKey("5") and then onCommit; the same
        // key with status 3 calls only onSyncReset. The boolean returned by updateSyncKey is not
        // used.
        if (!reset && syncKey != null) {
            listener.updateSyncKey(syncKey);
            listener.onCommit();
        }
    }

    private void parseCommands() throws IOException {
        while (nextTag(SYNC_COMMANDS) != END) {
            switch (tag) {
                case SYNC_ADD:
                    parseItem(SYNC_ADD);
                    break;
                case SYNC_CHANGE:
                    parseItem(SYNC_CHANGE);
                    break;
                case SYNC_DELETE:
                case SYNC_SOFT_DELETE:
                    // Delete and SoftDelete pass their own tag so that parseItem reports both as
                    // deletions; Fetch and unlisted commands are skipped.
                    parseItem(tag);
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseResponses() throws IOException {
        while (nextTag(SYNC_RESPONSES) != END) {
            switch (tag) {
                case SYNC_FETCH:
                case SYNC_CHANGE:
                case SYNC_DELETE:
                case SYNC_ADD:
                    // Every response item is passed as SYNC_RESPONSES whatever its own tag, so a
                    // Delete response never reports a deletion, and any item carrying a body is
                    // reported as a message.
                    parseItem(SYNC_RESPONSES);
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * One Add, Change, Delete or response item. kind is the command tag, or SYNC_RESPONSES for an
     * item of the Responses section (a fetched message carries application data there).
     */
    private void parseItem(int kind) throws IOException {
        // The item's own tag is saved because nextTag overwrites tag; it stops the loop at this
        // item's end tag.
        int itemTag = tag;
        String serverId = null;
        // Commands normally carry no Status, so items default to success.
        int status = STATUS_OK;
        ItemData data = null;
        while (nextTag(itemTag) != END) {
            switch (tag) {
                case SYNC_SERVER_ID:
                    serverId = getValue();
                    break;
                case SYNC_STATUS:
                    status = getValueInt();
                    break;
                case SYNC_APPLICATION_DATA:
                    data = parseApplicationData();
                    break;
                default:
                    skipTag();
            }
        }
        if (serverId == null) {
            // Items without a ServerId are dropped entirely and are not recorded in
            // folderStatuses.
            return;
        }
        if (kind == SYNC_RESPONSES) {
            // A later response for the same server id overwrites the earlier status.
            folderStatuses.put(serverId, status);
        }
        // A failed item is recorded above but produces no callback.
        if (emailCallback == null || status != STATUS_OK) {
            return;
        }
        if (kind == SYNC_DELETE || kind == SYNC_SOFT_DELETE) {
            emailCallback.onMessageDeleted(serverId);
        } else if (kind == SYNC_CHANGE && data != null) {
            reportChanges(serverId, data);
        } else if (data != null && data.mimeData != null) {
            reportMessage(serverId, data);
        }
    }

    private void reportChanges(String serverId, ItemData data) {
        if (data.read != null) {
            emailCallback.onSeenChanged(serverId, data.read);
        }
        if (data.flagged != null) {
            emailCallback.onFlaggedChanged(serverId, data.flagged);
        }
        // lastVerb 1 or 2 reports onAnswered and 3 reports onForwarded; the default 0, or any
        // other value, reports neither.
        if (data.lastVerb == 1 || data.lastVerb == 2) {
            emailCallback.onAnswered(serverId);
        } else if (data.lastVerb == 3) {
            emailCallback.onForwarded(serverId);
        }
    }

    private void reportMessage(String serverId, ItemData data) throws IOException {
        // Incremented before messageStarted, so the first message reports 1; -1 is passed as the
        // total.
        messageCount++;
        if (messageListener != null) {
            messageListener.messageStarted(serverId, messageCount, -1);
        }
        EasMessage message;
        try {
            // The body text is turned back into UTF-8 bytes; a parse failure becomes an
            // IOException that aborts the response and leaves the collection uncommitted.
            message = EasMessage.parse(new ByteArrayInputStream(data.mimeData.getBytes(StandardCharsets.UTF_8)));
        } catch (MessagingException e) {
            throw new IOException("Unreadable message " + serverId, e);
        }
        message.setUid(serverId);
        EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        // Absent read or flagged values count as false, so a new message only gets the flags the
        // server sent.
        if (Boolean.TRUE.equals(data.read)) {
            flags.add(Flag.SEEN);
        }
        if (Boolean.TRUE.equals(data.flagged)) {
            flags.add(Flag.FLAGGED);
        }
        if (data.lastVerb == 1 || data.lastVerb == 2) {
            flags.add(Flag.ANSWERED);
        } else if (data.lastVerb == 3) {
            flags.add(Flag.FORWARDED);
        }
        emailCallback.onMessage(new EasMessageInfo(serverId, message, data.truncated, flags));
        if (messageListener != null) {
            messageListener.messageFinished(message, messageCount, -1);
        }
    }

    private ItemData parseApplicationData() throws IOException {
        ItemData data = new ItemData();
        while (nextTag(SYNC_APPLICATION_DATA) != END) {
            switch (tag) {
                case EMAIL_READ:
                    // Any value other than 1 counts as unread.
                    data.read = getValueInt() == 1;
                    break;
                case EMAIL_FLAG:
                    // An empty Flag element clears the flag; status 2 means flagged, 1 complete.
                    data.flagged = false;
                    while (nextTag(EMAIL_FLAG) != END) {
                        if (tag == EMAIL_FLAG_STATUS) {
                            data.flagged = getValueInt() == 2;
                        } else {
                            skipTag();
                        }
                    }
                    break;
                case BASE_BODY:
                    while (nextTag(BASE_BODY) != END) {
                        if (tag == BASE_DATA) {
                            data.mimeData = getValue();
                        } else if (tag == BASE_TRUNCATED) {
                            // Only the exact text 1 marks the body as truncated; truncated stays
                            // false when the element is absent.
                            data.truncated = "1".equals(getValue().trim());
                        } else {
                            skipTag();
                        }
                    }
                    break;
                case EMAIL2_LAST_VERB_EXECUTED:
                    data.lastVerb = getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
        return data;
    }

    private static class ItemData {
        /**
         * The Boolean fields stay null when their element was absent, which tells reportChanges to
         * leave that state alone.
         */
        Boolean read;
        Boolean flagged;
        String mimeData;
        boolean truncated;
        int lastVerb;
    }
}
