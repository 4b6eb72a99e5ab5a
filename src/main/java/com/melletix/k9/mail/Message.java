/*
 * Abstract message in which subclasses supply the headers (subject, dates, addresses, ids). This
 * class keeps the uid, the owning folder, the internal date and an EnumSet of flags. Flags change
 * only through setFlag, which setFlags calls once per flag, so a subclass that overrides setFlag
 * sees every change. equals and hashCode identify a message by its uid together with the folder's
 * server id.
 */
package com.melletix.k9.mail;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * A mail message: a MIME entity with a uid, a folder and flags.
 */
public abstract class Message implements Part {

    public enum RecipientType {
        TO, CC, BCC
    }

    protected String uid;
    protected Folder folder;
    /**
     * getFlags returns a read-only view of this set, so callers see later flag changes but cannot
     * modify the set.
     */
    private final Set<Flag> flags = EnumSet.noneOf(Flag.class);
    private Date internalDate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Folder getFolder() {
        return folder;
    }

    public Date getInternalDate() {
        return internalDate;
    }

    public void setInternalDate(Date internalDate) {
        this.internalDate = internalDate;
    }

    public abstract String getSubject();

    public abstract void setSubject(String subject);

    public abstract Date getSentDate();

    public abstract void setSentDate(Date sentDate, boolean hideTimeZone);

    public abstract Address[] getRecipients(RecipientType type);

    public abstract void setRecipients(RecipientType type, Address[] addresses);

    public abstract Address[] getFrom();

    public abstract void setFrom(Address from);

    public abstract Address[] getReplyTo();

    public abstract void setReplyTo(Address[] replyTo);

    public abstract String getMessageId();

    public abstract void setMessageId(String messageId);

    public abstract void setInReplyTo(String inReplyTo);

    public abstract void setReferences(String references);

    public Set<Flag> getFlags() {
        return Collections.unmodifiableSet(flags);
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    public void setFlags(Set<Flag> flagsToSet, boolean set) throws MessagingException {
        // Stops at the first flag whose setFlag throws; flags already changed before it keep their
        // new state.
        for (Flag flag : flagsToSet) {
            setFlag(flag, set);
        }
    }

    public boolean isSet(Flag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        // A null uid makes equals return false. Otherwise the uids must match, and both folders
        // must be null or share a server id.
        return uid != null && uid.equals(other.getUid())
                && (folder == null ? other.folder == null
                        : other.folder != null && folder.getServerId().equals(other.folder.getServerId()));
    }

    @Override
    public int hashCode() {
        int result = uid != null ? uid.hashCode() : 0;
        // Combines the uid hash and the folder's server-id hash with factor 31. A missing folder
        // or server id counts as 0.
        return 31 * result + (folder != null && folder.getServerId() != null ? folder.getServerId().hashCode() : 0);
    }
}
