/*
 * Holds one message of the local store: populateFromCursor fills the envelope, flags, addresses
 * and preview fields from a messages row read in MESSAGE_COLUMNS order, and loadContent later
 * parses the stored full message over it. Flag changes made through setFlag are written back
 * through the owning LocalFolder once the message has a database id. setFlagInternal and the
 * cursor path change only memory. bodyLoaded separates an envelope-only message from one whose
 * content was parsed.
 */
package com.melletix.k9.mailstore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageReference;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.message.extractors.PreviewResult;

/**
 * A message of the local store. Its envelope comes from the messages table; the complete
 * content is loaded by {@link LocalFolder#fetch}.
 */
public class LocalMessage extends MimeMessage {
    /**
     * populateFromCursor reads columns by position, so a query must select exactly these names in
     * this order; moving or inserting a name here shifts every index used there.
     */
    static final String[] MESSAGE_COLUMNS = {
            "id", "uid", "subject", "date", "internal_date", "flags", "sender_list", "to_list", "cc_list",
            "bcc_list", "reply_to_list", "message_id", "attachment_count", "preview_type", "preview",
            "encryption_type", "empty", "deleted", "folder_id", "read", "flagged", "answered", "forwarded"
    };

    private final LocalStore localStore;
    /**
     * Zero means the message has no stored row yet, and setFlag then skips writing flags back.
     */
    private long databaseId;
    private int attachmentCount;
    private PreviewResult.PreviewType previewType = PreviewResult.PreviewType.NONE;
    private String preview;
    private String encryptionType;
    private boolean bodyLoaded = false;

    LocalMessage(LocalStore localStore, String uid, LocalFolder folder) {
        this.localStore = localStore;
        this.uid = uid;
        this.folder = folder;
    }

    /**
     * Reuses this object for a row: headers are cleared first so values from an earlier row do not
     * survive, and bodyLoaded is reset because only envelope columns are read.
     */
    void populateFromCursor(Cursor cursor) {
        databaseId = cursor.getLong(0);
        uid = cursor.getString(1);
        getMimeHeader().clear();
        setSubject(cursor.getString(2));
        if (!cursor.isNull(3)) {
            setSentDate(new Date(cursor.getLong(3)), false);
        }
        if (!cursor.isNull(4)) {
            setInternalDate(new Date(cursor.getLong(4)));
        }
        // Goes through super.setFlag because databaseId is already set here, and the overriding
        // setFlag would write each flag back while the row is being read. The packed flags column
        // is applied first, then the dedicated columns override DELETED, SEEN, FLAGGED, ANSWERED
        // and FORWARDED, so a row whose flags text lists SEEN but whose read column is 0 ends up
        // unseen.
        try {
            for (Flag flag : LocalFolder.parseFlags(cursor.getString(5))) {
                super.setFlag(flag, true);
            }
            super.setFlag(Flag.DELETED, cursor.getInt(17) != 0);
            super.setFlag(Flag.SEEN, cursor.getInt(19) != 0);
            super.setFlag(Flag.FLAGGED, cursor.getInt(20) != 0);
            super.setFlag(Flag.ANSWERED, cursor.getInt(21) != 0);
            super.setFlag(Flag.FORWARDED, cursor.getInt(22) != 0);
        } catch (MessagingException e) {
            // in-memory only
        }
        // Only the first unpacked sender is kept; an empty list leaves From unset.
        Address[] from = Address.unpack(cursor.getString(6));
        if (from.length > 0) {
            setFrom(from[0]);
        }
        setRecipients(RecipientType.TO, Address.unpack(cursor.getString(7)));
        setRecipients(RecipientType.CC, Address.unpack(cursor.getString(8)));
        setRecipients(RecipientType.BCC, Address.unpack(cursor.getString(9)));
        setReplyTo(Address.unpack(cursor.getString(10)));
        if (cursor.getString(11) != null) {
            setMessageId(cursor.getString(11));
        }
        // A NULL count reads as 0, while a NULL preview or encryption type stays null.
        attachmentCount = cursor.isNull(12) ? 0 : cursor.getInt(12);
        previewType = PreviewResult.PreviewType.fromDatabaseValue(cursor.getString(13));
        preview = cursor.getString(14);
        encryptionType = cursor.getString(15);
        bodyLoaded = false;
    }

    /** Replaces headers and body with the stored complete message. */
    void loadContent(byte[] data) throws MessagingException {
        try {
            readFrom(new ByteArrayInputStream(data));
            // Set only after parsing succeeds, so a failed parse leaves isBodyMissing true.
            bodyLoaded = true;
        } catch (IOException e) {
            throw new MessagingException("Unable to parse stored message", e);
        }
    }

    public long getDatabaseId() {
        return databaseId;
    }

    void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public LocalFolder getFolder() {
        return (LocalFolder) folder;
    }

    public LocalStore getLocalStore() {
        return localStore;
    }

    public Account getAccount() {
        return localStore.getAccount();
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public PreviewResult.PreviewType getPreviewType() {
        return previewType;
    }

    public String getPreview() {
        return preview;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    /** True until the complete content has been loaded from the store. */
    public boolean isBodyMissing() {
        return !bodyLoaded;
    }

    public MessageReference makeMessageReference() {
        return new MessageReference(localStore.getAccount().getUuid(), getFolder().getServerId(), uid, null);
    }

    /** Sets the flag and stores it. */
    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
        // The in-memory flag always changes; it is persisted only for a message that already has a
        // row.
        if (databaseId != 0) {
            getFolder().updateFlags(this);
        }
    }

    /** Sets the flag in memory only. */
    void setFlagInternal(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
    }

    /**
     * Returns a fresh EnumSet, so callers can change it without touching the message's own flags.
     */
    Set<Flag> copyFlags() {
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        flags.addAll(getFlags());
        return flags;
    }
}
