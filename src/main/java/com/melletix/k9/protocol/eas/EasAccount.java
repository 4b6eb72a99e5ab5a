/*
 * Holds the per-account protocol state that EasOperation reads to build every request and writes
 * back as it learns more, such as the negotiated version. Subclasses supply the device id,
 * persistence and settings. onRemoteWipe and onPolicyNotMet do nothing unless a subclass overrides
 * them.
 */
package com.melletix.k9.protocol.eas;

/**
 * Protocol state of one EAS account. Operations update the fields and call save() to keep them.
 */
public abstract class EasAccount {
    public EasServerSettings serverSettings;
    public String emailAddress;
    /** Negotiated MS-ASProtocolVersion, null until the server was asked. */
    public String protocolVersion;
    /** Final key of the acknowledged policy, null when not provisioned. */
    public String policyKey;
    /** FolderSync key, "0" before the first folder sync. */
    public String folderSyncKey = "0";

    public abstract String getDeviceId();

    public abstract boolean isSaved();

    public abstract void save();

    public abstract EasSettings getSettings();

    /**
     * Value of the Authorization header; Basic with user name and password unless a subclass uses
     * a token.
     */
    public String getAuthorization() {
        // Read again for every request, so changed credentials take effect on the next command.
        return okhttp3.Credentials.basic(serverSettings.username, serverSettings.password);
    }

    /**
     * The server ordered this device to wipe the account's data. Nothing is kept for an unsaved
     * account.
     */
    public void onRemoteWipe() {
    }

    /**
     * A new policy arrived that the device does not enforce yet.
     */
    public void onPolicyNotMet() {
    }
}
