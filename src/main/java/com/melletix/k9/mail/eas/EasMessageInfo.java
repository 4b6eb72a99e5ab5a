/*
 * Holds one synced message with its server id, a truncation marker and its flags; the flags are
 * copied into the object at construction and handed out read-only.
 */
package com.melletix.k9.mail.eas;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.melletix.k9.mail.Flag;

/**
 * One message of an Exchange ActiveSync Sync response.
 */
public class EasMessageInfo {
    private final String serverId;
    private final EasMessage message;
    private final boolean partial;
    private final Set<Flag> flags;

    public EasMessageInfo(String serverId, EasMessage message, boolean partial, Set<Flag> flags) {
        this.serverId = serverId;
        this.message = message;
        this.partial = partial;
        // The flags are copied into a fresh EnumSet, so later changes to the caller's set have no
        // effect, and a null argument gives an empty set.
        this.flags = EnumSet.noneOf(Flag.class);
        if (flags != null) {
            this.flags.addAll(flags);
        }
    }

    public String getServerId() {
        return serverId;
    }

    public EasMessage getMessage() {
        return message;
    }

    /** True when the server sent a truncated body. */
    public boolean isPartial() {
        return partial;
    }

    public Set<Flag> getFlags() {
        // Callers get a read-only view; this class has no method that changes the set after
        // construction.
        return Collections.unmodifiableSet(flags);
    }
}
