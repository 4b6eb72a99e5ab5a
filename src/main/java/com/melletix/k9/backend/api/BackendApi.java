/*
 * Declares the remote operations the mail controller runs on one account through a BackendApi
 * obtained from BackendManager. Folders and messages are named by their server ids. Each method
 * reports failure by throwing MessagingException, and its effects land in the account's local
 * store.
 */
package com.melletix.k9.backend.api;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMessage;

import java.util.List;
import java.util.Map;

/**
 * Remote operations on one account, run by the mail controller. Results are written to the
 * account's local store.
 */
public interface BackendApi {
    /** Brings the local folder list in line with the server's. */
    void refreshFolderList() throws MessagingException;

    /** Fetches the folder's changes from the server and applies them locally. */
    void sync(String folderServerId, SyncListener listener) throws MessagingException;

    void setFlag(String folderServerId, List<String> messageServerIds, Flag flag, boolean newState)
            throws MessagingException;

    void deleteMessages(String folderServerId, List<String> messageServerIds) throws MessagingException;

    /**
     * @return new server ids of the moved messages, keyed by their old ids
     */
    Map<String, String> moveMessages(String sourceFolderServerId, String targetFolderServerId,
            List<String> messageServerIds) throws MessagingException;

    /** Sends the message; a copy is kept in the server's sent folder. */
    void sendMessage(MimeMessage message) throws MessagingException;
}
