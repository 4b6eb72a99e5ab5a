/*
 * A read-only view of the account that a store queries while it works. ImapStore reads the
 * subscription option, and asks about compression for the current network type on each session.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.mail.NetworkType;

/**
 * The account settings a remote store reads while it works.
 */
public interface StoreConfig {
    String getStoreUri();

    /** Only folders the user subscribed to on the server are listed. */
    boolean isSubscribedFoldersOnly();

    /** Whether the connection may use compression on this kind of network. */
    boolean useCompression(NetworkType networkType);

    /** How many messages a folder sync fetches at most. */
    int getDisplayCount();
}
