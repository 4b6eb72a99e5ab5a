/*
 * Holds what fetchFolder gathers in one pass: the uids in server sequence order, a map from uid to
 * flags, the fully parsed new messages and the folder's total. The collections are stored and
 * returned as given, not copied.
 */
package com.melletix.k9.mail.store;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.internet.MimeMessage;

/**
 * What a folder sync read from the server: the uids in the sync window, their flags, and the
 * complete messages that were not known locally.
 */
public class RemoteFolderContent {
    private final List<String> uids;
    private final Map<String, Set<Flag>> flags;
    private final List<MimeMessage> newMessages;
    /**
     * The whole folder's message count on the server. It can exceed the number of uids when the
     * fetch window was limited.
     */
    private final int totalMessageCount;

    public RemoteFolderContent(List<String> uids, Map<String, Set<Flag>> flags, List<MimeMessage> newMessages,
            int totalMessageCount) {
        this.uids = uids;
        this.flags = flags;
        this.newMessages = newMessages;
        this.totalMessageCount = totalMessageCount;
    }

    public List<String> getUids() {
        return uids;
    }

    public Map<String, Set<Flag>> getFlags() {
        return flags;
    }

    public List<MimeMessage> getNewMessages() {
        return newMessages;
    }

    public int getTotalMessageCount() {
        return totalMessageCount;
    }
}
