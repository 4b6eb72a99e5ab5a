/*
 * Identifies a message by account uuid, folder server id and uid, with an optional flag, and
 * converts it to and from a single string. toIdentityString writes a version marker followed by
 * colon-separated URL-safe Base64 parts, and the flag name goes last. parse reverses this and
 * returns null, never throwing, on text it does not recognise or cannot decode. Equality and
 * hashing use only the three ids, so two references that differ only in their flag are equal.
 */
package com.melletix.k9.controller;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import android.util.Base64;

import com.melletix.k9.mail.Flag;

/**
 * Points at one message: account uuid, folder server id, message uid, and optionally a flag
 * to set on it later (e.g. ANSWERED after a reply is sent).
 */
public class MessageReference implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every identity string starts with this marker, and parse rejects text that does not begin
     * with the marker followed by the separator.
     */
    private static final String IDENTITY_VERSION_1 = "!";
    private static final String IDENTITY_SEPARATOR = ":";

    private final String accountUuid;
    private final String folderServerId;
    private final String uid;
    private final Flag flag;

    public MessageReference(String accountUuid, String folderServerId, String uid, Flag flag) {
        // The flag alone may be null, and it is then left out of the identity string.
        if (accountUuid == null || folderServerId == null || uid == null) {
            throw new IllegalArgumentException("accountUuid, folderServerId and uid are required");
        }
        this.accountUuid = accountUuid;
        this.folderServerId = folderServerId;
        this.uid = uid;
        this.flag = flag;
    }

    /** The reference as a single string (see {@link #parse(String)}). */
    public String toIdentityString() {
        // Example: uuid "a", folder "INBOX", uid "7" and flag SEEN give
        // "!:YQ==:SU5CT1g=:Nw==:SEEN".
        StringBuilder sb = new StringBuilder(IDENTITY_VERSION_1);
        sb.append(IDENTITY_SEPARATOR).append(encode(accountUuid));
        sb.append(IDENTITY_SEPARATOR).append(encode(folderServerId));
        sb.append(IDENTITY_SEPARATOR).append(encode(uid));
        if (flag != null) {
            sb.append(IDENTITY_SEPARATOR).append(flag.name());
        }
        return sb.toString();
    }

    /** The reference written by {@link #toIdentityString()}; null when the text is not one. */
    public static MessageReference parse(String identity) {
        if (identity == null || !identity.startsWith(IDENTITY_VERSION_1 + IDENTITY_SEPARATOR)) {
            return null;
        }
        // The -1 limit keeps trailing empty tokens, so "!:a:b:c:" yields five tokens, the last one
        // empty, and that empty token is read as no flag. Tokens after the fifth are ignored.
        String[] tokens = identity.split(IDENTITY_SEPARATOR, -1);
        if (tokens.length < 4) {
            return null;
        }
        try {
            Flag flag = null;
            if (tokens.length >= 5 && !tokens[4].isEmpty()) {
                // The text must match a Flag constant name exactly, including case; otherwise
                // valueOf throws IllegalArgumentException, which is caught below.
                flag = Flag.valueOf(tokens[4]);
            }
            return new MessageReference(decode(tokens[1]), decode(tokens[2]), decode(tokens[3]), flag);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String encode(String value) {
        // The URL-safe alphabet uses '-' and '_' and contains no ':', so an encoded part can never
        // contain the separator. NO_WRAP keeps each part on one line, and padding '=' is kept.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static String decode(String value) {
        return new String(Base64.decode(value, Base64.NO_WRAP | Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getFolderServerId() {
        return folderServerId;
    }

    public String getUid() {
        return uid;
    }

    public Flag getFlag() {
        return flag;
    }

    /**
     * Compares only the three ids, calling equals on this object's non-null fields, so a null
     * argument gives false rather than an exception.
     */
    public boolean equals(String accountUuid, String folderServerId, String uid) {
        return this.accountUuid.equals(accountUuid) && this.folderServerId.equals(folderServerId)
                && this.uid.equals(uid);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageReference)) {
            return false;
        }
        MessageReference other = (MessageReference) o;
        // The flag is ignored, which keeps equals consistent with hashCode.
        return equals(other.accountUuid, other.folderServerId, other.uid);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with the usual 31 multiplier.
        int result = accountUuid.hashCode();
        result = 31 * result + folderServerId.hashCode();
        return 31 * result + uid.hashCode();
    }

    @Override
    public String toString() {
        return "MessageReference{accountUuid='" + accountUuid + "', folderServerId='" + folderServerId
                + "', uid='" + uid + "', flag=" + flag + "}";
    }
}
