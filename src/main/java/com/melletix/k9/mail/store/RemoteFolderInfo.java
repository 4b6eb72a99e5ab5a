/*
 * Pairs the full name the server uses to address a folder with its short name, as getFolders fills
 * them in.
 */
package com.melletix.k9.mail.store;

/**
 * A folder as the server lists it.
 */
public class RemoteFolderInfo {
    private final String serverId;
    private final String name;

    public RemoteFolderInfo(String serverId, String name) {
        this.serverId = serverId;
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }
}
