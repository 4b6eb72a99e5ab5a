/*
 * Folder state that a Sync request reads: server id, sync key and window size.
 */
package com.melletix.k9.protocol.eas;

/**
 * The folder a Sync command works on.
 */
public class EasMailbox {
    public String serverId;
    /** "0" (or null) before the first sync. */
    public String syncKey;
    public String windowSize;
}
