/*
 * Represents one row of the folders table together with the messages that point to it through
 * folder_id, stored in the account's LockableDatabase. A folder is identified either by server id
 * or by database id. open, or ensureLoaded on first use, reads the row into the cached fields, and
 * most message methods need the database id found that way. Setters update the cached field and
 * then write that one column through updateColumn. Storing, flagging or removing messages
 * recomputes unread_count from the messages table. Message bodies are kept as whole serialized
 * blobs in message_contents, keyed by message id.
 */
package com.melletix.k9.mailstore;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.crypto.EncryptionExtractor;
import com.melletix.k9.crypto.EncryptionResult;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.message.extractors.AttachmentCounter;
import com.melletix.k9.message.extractors.MessagePreviewCreator;
import com.melletix.k9.message.extractors.PreviewResult;

/**
 * A folder of the local store: a row of the folders table and its messages.
 */
public class LocalFolder extends Folder {
    /**
     * load reads these columns by position (0 is id, 13 is more_messages), so adding or moving a
     * column means changing load as well.
     */
    static final String[] FOLDER_COLUMNS = {
            "id", "server_id", "name", "visible_limit", "display_class", "poll_class", "push_class",
            "notify_class", "type", "visible", "unread_count", "last_updated", "status", "more_messages"
    };
    static final int COLUMN_SERVER_ID = 1;

    private final LocalStore localStore;
    private String serverId;
    /**
     * -1 means the row has not been read or created yet; open and ensureLoaded test for that
     * value.
     */
    private long databaseId = -1;
    private String name;
    /**
     * Stays -1 until a row holding a visible_limit is loaded or the folder is created.
     */
    private int visibleLimit = -1;
    private FolderClass displayClass = FolderClass.NO_CLASS;
    private FolderClass syncClass = FolderClass.INHERITED;
    private FolderClass pushClass = FolderClass.SECOND_CLASS;
    private FolderClass notifyClass = FolderClass.INHERITED;
    private FolderType type = FolderType.REGULAR;
    private boolean visible = true;
    private int unreadCount;
    private long lastUpdated;
    private String status;
    private boolean moreMessages;
    /**
     * Set by a successful open and cleared by close; open skips the read only when this is set and
     * a database id is known.
     */
    private boolean open;

    /**
     * The name starts out as the server id. The account's inbox gets first-class display, sync and
     * push, and the INBOX type. These defaults matter only when create writes them, because a
     * later load overwrites every field from the row.
     */
    public LocalFolder(LocalStore localStore, String serverId) {
        this.localStore = localStore;
        this.serverId = serverId;
        this.name = serverId;
        Account account = localStore.getAccount();
        if (serverId != null && serverId.equals(account.getInboxFolder())) {
            syncClass = FolderClass.FIRST_CLASS;
            pushClass = FolderClass.FIRST_CLASS;
            displayClass = FolderClass.FIRST_CLASS;
            type = FolderType.INBOX;
        }
    }

    /**
     * Only the database id is known here; because serverId is null, ensureLoaded reads the rest of
     * the row on first use.
     */
    public LocalFolder(LocalStore localStore, long databaseId) {
        this.localStore = localStore;
        this.databaseId = databaseId;
    }

    /**
     * Null columns fall back to the defaults the fields start with: visible is true unless the
     * column holds 0, counts and the time become 0, and more_messages is true only for the exact
     * text true, so unknown or false both give false.
     */
    void load(Cursor cursor) {
        databaseId = cursor.getLong(0);
        serverId = cursor.getString(COLUMN_SERVER_ID);
        name = cursor.getString(2);
        visibleLimit = cursor.isNull(3) ? -1 : cursor.getInt(3);
        displayClass = folderClass(cursor.getString(4), FolderClass.NO_CLASS);
        syncClass = folderClass(cursor.getString(5), FolderClass.INHERITED);
        pushClass = folderClass(cursor.getString(6), FolderClass.SECOND_CLASS);
        notifyClass = folderClass(cursor.getString(7), FolderClass.INHERITED);
        type = FolderType.fromDatabaseValue(cursor.getString(8));
        visible = cursor.isNull(9) || cursor.getInt(9) != 0;
        unreadCount = cursor.isNull(10) ? 0 : cursor.getInt(10);
        lastUpdated = cursor.isNull(11) ? 0 : cursor.getLong(11);
        // The status is kept as raw text; nothing here interprets it.
        status = cursor.getString(12);
        moreMessages = "true".equals(cursor.getString(13));
    }

    /**
     * Class names are matched exactly as stored, which is the enum names that create writes; null
     * or unknown text gives the default.
     */
    private static FolderClass folderClass(String value, FolderClass defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return FolderClass.valueOf(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    private LockableDatabase db() {
        return localStore.getDatabase();
    }

    /** Reads the folder's row; false when there is none. */
    private boolean loadRow() throws MessagingException {
        return db().execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase db) {
                // A known database id takes precedence over the server id, so a folder built from
                // an id never needs a server id. Only the first matching row is read.
                Cursor cursor = databaseId != -1
                        ? db.query("folders", FOLDER_COLUMNS, "id = ?", new String[] { Long.toString(databaseId) }, null, null, null)
                        : db.query("folders", FOLDER_COLUMNS, "server_id = ?", new String[] { serverId }, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        load(cursor);
                        return true;
                    }
                    return false;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public void open(int mode) throws MessagingException {
        // Repeated opens of a loaded folder cost nothing. The mode argument does not change what
        // is read, and a folder whose row is missing throws.
        if (open && databaseId != -1) {
            return;
        }
        if (!loadRow()) {
            // The error names the server id when known and the database id otherwise.
            throw new MessagingException("Folder " + (serverId != null ? serverId : databaseId) + " does not exist");
        }
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }

    private void ensureLoaded() throws MessagingException {
        // A folder built from a server id lacks databaseId, and one built from a database id lacks
        // serverId; either gap triggers open, which throws if the row does not exist.
        if (databaseId == -1 || serverId == null) {
            open(OPEN_MODE_RW);
        }
    }

    @Override
    public boolean exists() throws MessagingException {
        // Queries the row every time, and a match also refreshes all cached fields.
        return loadRow();
    }

    /** Creates the folder with its server id as name. */
    @Override
    public boolean create() throws MessagingException {
        return create(serverId, type);
    }

    public boolean create(final String folderName, final FolderType folderType) throws MessagingException {
        // Creating an existing folder does nothing and returns false; exists has already loaded
        // that row, which stays unchanged.
        if (exists()) {
            return false;
        }
        // A null name falls back to the server id, and a null type falls back to REGULAR.
        this.name = folderName != null ? folderName : serverId;
        this.type = folderType != null ? folderType : FolderType.REGULAR;
        databaseId = db().execute(false, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.put("server_id", serverId);
                cv.put("name", name);
                // visible_limit is taken from the account's display count at creation time, and
                // the cached field is set to the same value after the insert.
                cv.put("visible_limit", localStore.getAccount().getDisplayCount());
                cv.put("display_class", displayClass.name());
                cv.put("poll_class", syncClass.name());
                cv.put("push_class", pushClass.name());
                cv.put("notify_class", notifyClass.name());
                cv.put("type", type.toDatabaseValue());
                cv.put("visible", visible ? 1 : 0);
                // The new row id becomes databaseId, so message methods work right after create
                // without another read.
                return db.insert("folders", null, cv);
            }
        });
        visibleLimit = localStore.getAccount().getDisplayCount();
        return true;
    }

    /**
     * Writes one column of this folder's row, found by database id. Integer and Long values keep
     * their numeric type, null clears the column, and anything else is stored as its toString
     * text.
     */
    private void updateColumn(final String column, final Object value) throws MessagingException {
        ensureLoaded();
        db().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                if (value == null) {
                    cv.putNull(column);
                } else if (value instanceof Integer) {
                    cv.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    cv.put(column, (Long) value);
                } else {
                    cv.put(column, value.toString());
                }
                db.update("folders", cv, "id = ?", new String[] { Long.toString(databaseId) });
                return null;
            }
        });
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) throws MessagingException {
        this.name = name;
        updateColumn("name", name);
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public FolderType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) throws MessagingException {
        this.visible = visible;
        // Stored as 1 or 0, which is how load reads the visible column back.
        updateColumn("visible", visible ? 1 : 0);
    }

    public FolderClass getDisplayClass() {
        return displayClass;
    }

    public void setDisplayClass(FolderClass displayClass) throws MessagingException {
        this.displayClass = displayClass;
        updateColumn("display_class", displayClass.name());
    }

    /** The sync class; INHERITED means the display class. */
    public FolderClass getSyncClass() {
        // Classes resolve along a chain: notify falls back to push, push to sync, and sync to
        // display. Example: a row with push FIRST_CLASS and notify INHERITED reports FIRST_CLASS
        // for notify.
        return syncClass == FolderClass.INHERITED ? getDisplayClass() : syncClass;
    }

    /** The push class; INHERITED means the sync class. */
    public FolderClass getPushClass() {
        return pushClass == FolderClass.INHERITED ? getSyncClass() : pushClass;
    }

    /** The notify class; INHERITED means the push class. */
    public FolderClass getNotifyClass() {
        // The display class has no fallback of its own, so the chain always ends.
        return notifyClass == FolderClass.INHERITED ? getPushClass() : notifyClass;
    }

    /**
     * True when a folder of this class does not take part under the account's mode (sync,
     * notify, display).
     */
    public static boolean isModeMismatch(Account.FolderMode accountMode, FolderClass folderMode) {
        // Worked cases: an account set to FIRST_AND_SECOND_CLASS gives a mismatch for a NO_CLASS
        // folder; NOT_SECOND_CLASS excludes only SECOND_CLASS; NONE excludes every folder, and ALL
        // excludes none.
        switch (accountMode) {
            case NONE:
                return true;
            case FIRST_CLASS:
                return folderMode != FolderClass.FIRST_CLASS;
            case FIRST_AND_SECOND_CLASS:
                return folderMode != FolderClass.FIRST_CLASS && folderMode != FolderClass.SECOND_CLASS;
            case NOT_SECOND_CLASS:
                return folderMode == FolderClass.SECOND_CLASS;
            case ALL:
            default:
                return false;
        }
    }

    public int getVisibleLimit() throws MessagingException {
        // Reading the limit may open the folder first, so it can throw when the row is missing.
        ensureLoaded();
        return visibleLimit;
    }

    public long getLastUpdate() {
        return lastUpdated;
    }

    public void setLastChecked(long lastChecked) throws MessagingException {
        this.lastUpdated = lastChecked;
        // Written to last_updated, the same column that getLastUpdate reflects after a load.
        updateColumn("last_updated", lastChecked);
    }

    public String getStatus() {
        return status;
    }

    public void setMoreMessages(boolean moreMessages) throws MessagingException {
        this.moreMessages = moreMessages;
        // Stored as the text true or false, which load turns back into a boolean.
        updateColumn("more_messages", moreMessages ? "true" : "false");
    }

    // ---- messages

    private String idArg() {
        // The database id as a query argument; it is meaningful only after the folder is loaded.
        return Long.toString(databaseId);
    }

    public int getMessageCount() throws MessagingException {
        ensureLoaded();
        return countMessages("");
    }

    public int getUnreadMessageCount() throws MessagingException {
        ensureLoaded();
        return countMessages(" AND read = 0");
    }

    private int countMessages(final String extraSelection) throws MessagingException {
        return db().execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                // The count skips rows flagged empty or deleted. extraSelection is appended as it
                // is, so it must begin with AND.
                Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM messages WHERE empty = 0 AND deleted = 0 AND folder_id = ?"
                        + extraSelection, new String[] { idArg() });
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /** The stored message with this uid (envelope only), or null. */
    public LocalMessage getMessage(final String uid) throws MessagingException {
        ensureLoaded();
        return db().execute(false, new LockableDatabase.DbCallback<LocalMessage>() {
            @Override
            public LocalMessage doDbWork(SQLiteDatabase db) {
                // Matches the uid only within this folder and skips rows flagged empty; rows
                // flagged deleted are still returned.
                Cursor cursor = db.query("messages", LocalMessage.MESSAGE_COLUMNS,
                        "uid = ? AND folder_id = ? AND empty = 0", new String[] { uid, idArg() }, null, null, null);
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    LocalMessage message = new LocalMessage(localStore, uid, LocalFolder.this);
                    message.populateFromCursor(cursor);
                    return message;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /** The messages that are not deleted, newest first. */
    public List<LocalMessage> getMessages() throws MessagingException {
        ensureLoaded();
        return db().execute(false, new LockableDatabase.DbCallback<List<LocalMessage>>() {
            @Override
            public List<LocalMessage> doDbWork(SQLiteDatabase db) {
                List<LocalMessage> messages = new ArrayList<>();
                Cursor cursor = db.query("messages", LocalMessage.MESSAGE_COLUMNS,
                        "folder_id = ? AND empty = 0 AND deleted = 0", new String[] { idArg() }, null, null, "date DESC, id DESC");
                try {
                    while (cursor.moveToNext()) {
                        // Column 1 of MESSAGE_COLUMNS is read as the message uid.
                        LocalMessage message = new LocalMessage(localStore, cursor.getString(1), LocalFolder.this);
                        message.populateFromCursor(cursor);
                        messages.add(message);
                    }
                } finally {
                    cursor.close();
                }
                return messages;
            }
        });
    }

    /** The uids of all stored messages of the folder. */
    public List<String> getMessageUids() throws MessagingException {
        ensureLoaded();
        return db().execute(false, new LockableDatabase.DbCallback<List<String>>() {
            @Override
            public List<String> doDbWork(SQLiteDatabase db) {
                List<String> uids = new ArrayList<>();
                Cursor cursor = db.query("messages", new String[] { "uid" }, "folder_id = ? AND empty = 0 AND deleted = 0",
                        new String[] { idArg() }, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        uids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                return uids;
            }
        });
    }

    /**
     * Loads what the profile asks for into the messages; BODY (or STRUCTURE) loads the
     * complete stored content.
     */
    public void fetch(List<LocalMessage> messages, FetchProfile fetchProfile, MessageRetrievalListener listener)
            throws MessagingException {
        ensureLoaded();
        // BODY, STRUCTURE and BODY_SANE all load the same full blob. Any other profile causes no
        // database reads here, and only the listener calls happen.
        boolean loadBody = fetchProfile.contains(FetchProfile.Item.BODY)
                || fetchProfile.contains(FetchProfile.Item.STRUCTURE)
                || fetchProfile.contains(FetchProfile.Item.BODY_SANE);
        int number = 0;
        for (final LocalMessage message : messages) {
            if (listener != null) {
                // The listener gets the zero-based position and the list size.
                listener.messageStarted(message.getUid(), number, messages.size());
            }
            if (loadBody) {
                byte[] data = db().execute(false, new LockableDatabase.DbCallback<byte[]>() {
                    @Override
                    public byte[] doDbWork(SQLiteDatabase db) {
                        Cursor cursor = db.query("message_contents", new String[] { "data" }, "message_id = ?",
                                new String[] { Long.toString(message.getDatabaseId()) }, null, null, null);
                        try {
                            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
                        } finally {
                            cursor.close();
                        }
                    }
                });
                // A message with no stored blob keeps just the envelope it already has.
                if (data != null) {
                    // Flags are saved before loadContent and set again after it, so the message
                    // keeps the flags it had whatever loading the content does to them.
                    Set<Flag> flags = message.copyFlags();
                    message.loadContent(data);
                    for (Flag flag : flags) {
                        message.setFlagInternal(flag, true);
                    }
                }
            }
            if (listener != null) {
                listener.messageFinished(message, number, messages.size());
            }
            // number counts the messages handled, so messagesFinished receives the list size.
            number++;
        }
        if (listener != null) {
            listener.messagesFinished(number);
        }
    }

    /**
     * Stores a downloaded message (replacing a stored one with the same uid) with whatever
     * content it has. With complete false it is marked partially downloaded (body truncated or
     * missing).
     */
    public LocalMessage storeMessage(final Message message, final boolean complete) throws MessagingException {
        ensureLoaded();
        final byte[] data;
        // Only a MimeMessage with a body is serialized; anything else is stored as envelope only,
        // with no message_contents row written.
        if (message instanceof MimeMessage && message.getBody() != null) {
            try {
                data = ((MimeMessage) message).toByteArray();
            } catch (java.io.IOException e) {
                throw new MessagingException("Unable to serialize message", e);
            }
        } else {
            data = null;
        }

        EncryptionResult encryptionResult = null;
        if (data != null) {
            // Encryption detection runs only when there is content and an EncryptionExtractor can
            // be obtained; otherwise the plain attachment counter and preview creator are used.
            EncryptionExtractor extractor = encryptionExtractor();
            if (extractor != null) {
                encryptionResult = extractor.extractEncryption(message);
            }
        }

        final ContentValues cv = new ContentValues();
        cv.put("uid", message.getUid());
        cv.put("folder_id", databaseId);
        cv.put("subject", message.getSubject());
        Date sentDate = message.getSentDate();
        Date internalDate = message.getInternalDate();
        // The date is the sent date, else the internal date, else the current time. Example: a
        // message with no sent date but a server internal date stores that internal date in both
        // columns.
        long date = sentDate != null ? sentDate.getTime()
                : internalDate != null ? internalDate.getTime() : System.currentTimeMillis();
        cv.put("date", date);
        // internal_date falls back to the chosen date, so it is always filled.
        cv.put("internal_date", internalDate != null ? internalDate.getTime() : date);
        // Flags are copied into an EnumSet so the download markers can change without touching the
        // message's own flags; the copy also fixes the order in which they are written.
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        flags.addAll(message.getFlags());
        // Exactly one download marker is kept. Full needs both complete and serialized data, so
        // complete true with no body still stores X_DOWNLOADED_PARTIAL.
        if (complete && data != null) {
            flags.add(Flag.X_DOWNLOADED_FULL);
            flags.remove(Flag.X_DOWNLOADED_PARTIAL);
        } else {
            flags.add(Flag.X_DOWNLOADED_PARTIAL);
            flags.remove(Flag.X_DOWNLOADED_FULL);
        }
        putFlagColumns(cv, flags);
        // Each address list is packed into a single text column.
        cv.put("sender_list", Address.pack(message.getFrom()));
        cv.put("to_list", Address.pack(message.getRecipients(Message.RecipientType.TO)));
        cv.put("cc_list", Address.pack(message.getRecipients(Message.RecipientType.CC)));
        cv.put("bcc_list", Address.pack(message.getRecipients(Message.RecipientType.BCC)));
        cv.put("reply_to_list", Address.pack(message.getReplyTo()));
        cv.put("message_id", message.getMessageId());
        cv.put("mime_type", message.getMimeType());
        cv.put("empty", 0);
        cv.put("deleted", message.isSet(Flag.DELETED) ? 1 : 0);

        // Encryption results take priority for the attachment count and preview and may add
        // further columns. Without content, the count is 0 and no preview text is stored.
        if (encryptionResult != null) {
            cv.put("encryption_type", encryptionResult.getEncryptionType());
            cv.put("attachment_count", encryptionResult.getAttachmentCount());
            putPreview(cv, encryptionResult.getPreviewResult());
            if (encryptionResult.getExtraContentValues() != null) {
                cv.putAll(encryptionResult.getExtraContentValues());
            }
        } else if (data != null) {
            cv.put("attachment_count", AttachmentCounter.newInstance().getAttachmentCount(message));
            putPreview(cv, MessagePreviewCreator.newInstance().createPreview(message));
        } else {
            cv.put("attachment_count", 0);
            putPreview(cv, PreviewResult.none());
        }

        long messageId = db().execute(true, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) {
                long id = -1;
                // Upsert by uid within this folder. An existing row, including one flagged empty
                // or deleted, is updated in place and keeps its id; otherwise a new row is
                // inserted.
                Cursor cursor = db.query("messages", new String[] { "id" }, "uid = ? AND folder_id = ?",
                        new String[] { message.getUid(), idArg() }, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
                if (id == -1) {
                    id = db.insert("messages", null, cv);
                } else {
                    db.update("messages", cv, "id = ?", new String[] { Long.toString(id) });
                }
                if (data != null) {
                    ContentValues content = new ContentValues();
                    content.put("message_id", id);
                    content.put("data", data);
                    // Content is replaced whole for the message id. When data is null, no content
                    // row is written, so a blob stored earlier for that id remains.
                    db.insertWithOnConflict("message_contents", null, content, SQLiteDatabase.CONFLICT_REPLACE);
                }
                return id;
            }
        });
        // The unread count is recomputed from the table rather than adjusted, so it matches
        // whatever the old row held.
        updateUnreadCount();
        // The stored message is read back, but getMessage skips rows flagged empty; the fallback
        // builds a bare LocalMessage that carries only the uid and the new database id.
        LocalMessage stored = getMessage(message.getUid());
        if (stored == null) {
            stored = new LocalMessage(localStore, message.getUid(), this);
            stored.setDatabaseId(messageId);
        }
        return stored;
    }

    /** Stores several downloaded messages. */
    public void appendMessages(List<? extends Message> messages) throws MessagingException {
        for (Message message : messages) {
            // Every message is stored as complete, so one with a body gets X_DOWNLOADED_FULL; one
            // without a body still gets X_DOWNLOADED_PARTIAL.
            storeMessage(message, true);
        }
    }

    private EncryptionExtractor encryptionExtractor() {
        try {
            // Any runtime failure of the lookup is treated as having no extractor.
            return DI.get(EncryptionExtractor.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void putPreview(ContentValues cv, PreviewResult previewResult) {
        cv.put("preview_type", previewResult.getPreviewType().toDatabaseValue());
        // preview stays null unless the result says text is available.
        cv.put("preview", previewResult.isPreviewTextAvailable() ? previewResult.getPreviewText() : null);
    }

    private static void putFlagColumns(ContentValues cv, Set<Flag> flags) {
        StringBuilder sb = new StringBuilder();
        for (Flag flag : flags) {
            // These five flags have their own integer columns and are kept out of the
            // comma-separated flags text. Every other flag, including the download markers, goes
            // into that text by enum name. Example: SEEN plus X_DOWNLOADED_FULL gives flags
            // "X_DOWNLOADED_FULL" and read 1.
            if (flag == Flag.SEEN || flag == Flag.FLAGGED || flag == Flag.ANSWERED || flag == Flag.FORWARDED
                    || flag == Flag.DELETED) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(flag.name());
        }
        cv.put("flags", sb.toString());
        cv.put("read", flags.contains(Flag.SEEN) ? 1 : 0);
        cv.put("flagged", flags.contains(Flag.FLAGGED) ? 1 : 0);
        cv.put("answered", flags.contains(Flag.ANSWERED) ? 1 : 0);
        cv.put("forwarded", flags.contains(Flag.FORWARDED) ? 1 : 0);
        cv.put("deleted", flags.contains(Flag.DELETED) ? 1 : 0);
    }

    /** The flags stored in the "flags" column. */
    static Set<Flag> parseFlags(String flagList) {
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        if (flagList == null || flagList.isEmpty()) {
            return flags;
        }
        // Each name is trimmed and upper-cased, so " seen" parses as SEEN; unknown names are
        // skipped instead of failing the whole list.
        for (String name : flagList.split(",")) {
            try {
                flags.add(Flag.valueOf(name.trim().toUpperCase(Locale.US)));
            } catch (IllegalArgumentException e) {
                // unknown flag
            }
        }
        return flags;
    }

    void updateFlags(final LocalMessage message) throws MessagingException {
        final ContentValues cv = new ContentValues();
        // Rewrites every flag column from the message's current flags, then refreshes the unread
        // count, since read may have changed.
        putFlagColumns(cv, message.getFlags());
        db().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.update("messages", cv, "id = ?", new String[] { Long.toString(message.getDatabaseId()) });
                return null;
            }
        });
        updateUnreadCount();
    }

    /** Sets or clears the flags on the stored messages. */
    public void setFlags(List<? extends Message> messages, Set<Flag> flags, boolean value) throws MessagingException {
        for (Message message : messages) {
            // Messages that are not LocalMessages are looked up by uid in this folder, and those
            // with no stored row are skipped.
            LocalMessage localMessage = message instanceof LocalMessage ? (LocalMessage) message : getMessage(message.getUid());
            if (localMessage == null) {
                continue;
            }
            for (Flag flag : flags) {
                // Flags change in memory first and are then written for that one message, so each
                // message costs its own update and its own unread recount.
                localMessage.setFlagInternal(flag, value);
            }
            updateFlags(localMessage);
        }
    }

    private void updateUnreadCount() throws MessagingException {
        // Counts rows not flagged empty or deleted that have read = 0, and stores that number in
        // both the cached field and the folder row.
        final int unread = countMessages(" AND read = 0");
        unreadCount = unread;
        updateColumn("unread_count", unread);
    }

    /** Removes the messages with these uids. */
    public void destroyMessages(final List<String> uids) throws MessagingException {
        ensureLoaded();
        db().execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // Runs one delete per uid; uids with no row match nothing and are ignored.
                for (String uid : uids) {
                    db.delete("messages", "folder_id = ? AND uid = ?", new String[] { idArg(), uid });
                }
                return null;
            }
        });
        updateUnreadCount();
    }

    /** Removes every message of the folder and resets its sync state. */
    public void clearAllMessages() throws MessagingException {
        ensureLoaded();
        db().execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // Besides the messages, the folder's counters, more_messages and sync_key are
                // reset and all its extra values are dropped, so no stored sync state remains.
                db.delete("messages", "folder_id = ?", new String[] { idArg() });
                ContentValues cv = new ContentValues();
                cv.put("unread_count", 0);
                cv.put("flagged_count", 0);
                cv.put("more_messages", "unknown");
                cv.put("sync_key", "0");
                db.update("folders", cv, "id = ?", new String[] { idArg() });
                db.delete("folder_extra_values", "folder_id = ?", new String[] { idArg() });
                return null;
            }
        });
        // Only unreadCount is refreshed in memory; the other cached fields keep their old values
        // until the row is read again.
        unreadCount = 0;
    }

    /** Copies the stored messages into another local folder; returns their new uids (prefixed "local:"). */
    public List<String> copyMessages(List<LocalMessage> messages, LocalFolder destination) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.BODY);
        // Bodies are loaded first so the copies carry content; without this, storeMessage would
        // save envelopes only.
        fetch(messages, fp, null);
        List<String> copyUids = new ArrayList<>();
        for (LocalMessage message : messages) {
            String originalUid = message.getUid();
            // Each copy gets a fresh random uid with the local: prefix. The same object is reused
            // to store the copy, so its original uid is restored in finally even when storing
            // fails. Example: a message with uid 42 is stored in the destination as local:<random
            // UUID> and has uid 42 again afterwards.
            message.setUid("local:" + java.util.UUID.randomUUID().toString());
            copyUids.add(message.getUid());
            try {
                // The copy counts as complete when the source has X_DOWNLOADED_FULL; even then, it
                // is stored as partial if serializing produced no data.
                destination.storeMessage(message, message.isSet(Flag.X_DOWNLOADED_FULL));
            } finally {
                message.setUid(originalUid);
            }
        }
        return copyUids;
    }

    /** Gives the stored message another uid, such as the one the server gave it. */
    public void changeUid(final String uid, final String newUid) throws MessagingException {
        ensureLoaded();
        db().execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.put("uid", newUid);
                // Only the uid column changes, so the row keeps its id, flags and content; an
                // unknown uid updates nothing.
                db.update("messages", cv, "folder_id = ? AND uid = ?", new String[] { idArg(), uid });
                return null;
            }
        });
    }

    /** Deletes the folder and its messages. */
    public void delete() throws MessagingException {
        // ensureLoaded makes sure a database id exists, so a folder known only by server id is
        // looked up before the delete.
        ensureLoaded();
        db().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.delete("folders", "id = ?", new String[] { idArg() });
                return null;
            }
        });
    }

    public String getFolderExtraString(final String name) throws MessagingException {
        // Extra values are free-form text stored per folder and name; a missing entry gives null.
        ensureLoaded();
        return db().execute(false, new LockableDatabase.DbCallback<String>() {
            @Override
            public String doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.query("folder_extra_values", new String[] { "value_text" },
                        "folder_id = ? AND name = ?", new String[] { idArg(), name }, null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public void setFolderExtraString(final String name, final String value) throws MessagingException {
        ensureLoaded();
        db().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.put("folder_id", databaseId);
                cv.put("name", name);
                cv.put("value_text", value);
                // With CONFLICT_REPLACE, a row that collides on a unique key is replaced instead
                // of raising an error.
                db.insertWithOnConflict("folder_extra_values", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                return null;
            }
        });
    }

    public LocalStore getLocalStore() {
        return localStore;
    }

    public Account getAccount() {
        return localStore.getAccount();
    }
}
