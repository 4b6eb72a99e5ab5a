/*
 * Checks a set of EAS credentials against a server without creating a stored account. The
 * constructor packs the email, username, password and server URL into an in-memory EasAccount
 * subclass with SSL set. That account takes its device ID and protocol settings from the
 * validator, reports itself unsaved and ignores save. validate then runs one operation: a
 * provision request when provisionOnly is set, otherwise a folder sync whose listener discards
 * every event. It then turns the status code into an exception or a normal return.
 */
package com.melletix.k9.backend.eas;

import android.content.Context;

import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.EasAccount;
import com.melletix.k9.protocol.eas.EasOperation;
import com.melletix.k9.protocol.eas.EasServerSettings;
import com.melletix.k9.protocol.eas.EasSettings;
import com.melletix.k9.protocol.eas.FolderSyncOperation;
import com.melletix.k9.protocol.eas.ProvisionOperation;
import com.melletix.k9.protocol.eas.listener.FolderSyncListener;

public class AccountValidator {
    private final Context context;
    private final EasSettings protocolSettings;
    private final String deviceId;
    private final EasAccount accountSettings;
    private final boolean provisionOnly;

    public AccountValidator(Context context, EasSettings protocolSettings,
            String email, String username, String password, String serverUrl, String deviceId, boolean provisionOnly) {
        this.context = context;
        this.protocolSettings = protocolSettings;
        this.deviceId = deviceId;
        this.provisionOnly = provisionOnly;

        accountSettings = createSettings(email, username, password, serverUrl);
    }

    public void validate() throws MessagingException {
        if (provisionOnly) {
            validateProvision();
        } else {
            validateSync();
        }
    }

    private void validateProvision() throws MessagingException {
        int statusCode = new ProvisionOperation(context, accountSettings).performProvision();
        checkResultCode(statusCode);
    }

    private void validateSync() throws MessagingException {
        // The folder list the server returns goes to NoOpSyncListener and is dropped; only the
        // status code is used.
        int statusCode = new FolderSyncOperation(context, accountSettings, new NoOpSyncListener()).performOperation();
        checkResultCode(statusCode);
    }

    // Negative codes are failures, except -1
    private void checkResultCode(int statusCode) throws MessagingException {
        // The two specific codes are tested before the generic negative check so they get their
        // own exception types; zero or any positive code returns without throwing.
        if (statusCode == EasOperation.RESULT_AUTHENTICATION_ERROR) {
            throw new AuthenticationFailedException("Authentication failed");
        } else if (statusCode == EasOperation.RESULT_FORBIDDEN) {
            throw new AccessDeniedException();
        } else if (statusCode != -1 && statusCode < 0) {
            throw new MessagingException("Couldn't validate server settings");
        }
    }

    private EasAccount createSettings(String email, String username, String password, String serverUrl) {
        EasServerSettings serverSettings = new EasServerSettings();
        serverSettings.username = username;
        serverSettings.password = password;
        serverSettings.serverUrl = serverUrl;
        // Every validation account gets FLAG_SSL; no constructor argument turns it off.
        serverSettings.flags = EasServerSettings.FLAG_SSL;

        EasAccount account = new ValidationAccount();
        account.serverSettings = serverSettings;
        account.emailAddress = email;

        return account;
    }

    /**
     * A non-static inner class, so it reads the validator's deviceId and protocolSettings whenever
     * the operations ask for them.
     */
    private class ValidationAccount extends EasAccount {
        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public boolean isSaved() {
            return false;
        }

        @Override
        public void save() {
        }

        @Override
        public EasSettings getSettings() {
            return protocolSettings;
        }
    }

    /**
     * Every callback is empty; a validation sync only needs the operation's status code.
     */
    static class NoOpSyncListener implements FolderSyncListener {
        @Override
        public void onFolderAdded(String folderId, String messageId, int status, String statusMessage) {

        }

        @Override
        public void onFolderRemoved(String folderId) {

        }

        @Override
        public void onFolderChanged(String folderId, String messageId, int status, String statusMessage) {

        }

        @Override
        public void onSyncCommitted() {

        }

        @Override
        public void onSyncReset() {

        }
    }
}
