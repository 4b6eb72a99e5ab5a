/*
 * Wraps a message reported by the server so that the local store can save it. The factory writes
 * the server id into the message's uid, and getServerId reads that uid back. Flags and the partial
 * marker are kept exactly as the info object gave them.
 */
package com.melletix.k9.backend.eas.message;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.eas.EasMessage;
import com.melletix.k9.mail.eas.EasMessageInfo;

import java.util.Set;

/**
 * A message from the server as the local store saves it: the MIME message (uid set to the server
 * id) with its flags.
 */
public class EasBackendMessage {
    private final EasMessage message;
    private final Set<Flag> flags;
    private final boolean partial;

    private EasBackendMessage(EasMessage message, Set<Flag> flags, boolean partial) {
        this.message = message;
        this.flags = flags;
        this.partial = partial;
    }

    /**
     * Sets the uid on the message that messageInfo.getMessage() returned, before wrapping it, so
     * the stored message carries the server id as its uid.
     */
    public static EasBackendMessage from(EasMessageInfo messageInfo) {
        EasMessage message = messageInfo.getMessage();
        message.setUid(messageInfo.getServerId());
        return new EasBackendMessage(message, messageInfo.getFlags(), messageInfo.isPartial());
    }

    /**
     * Derived from the message's uid, so a later setUid on the wrapped message also changes this
     * result.
     */
    public String getServerId() {
        return message.getUid();
    }

    public EasMessage getMessage() {
        return message;
    }

    public Set<Flag> getFlags() {
        return flags;
    }

    public boolean isPartial() {
        return partial;
    }
}
