/*
 * Finds the newest locally stored message in one account whose sender list matches a fixed
 * activation sender pattern, and loads its envelope and body. It queries the email content
 * provider for the account's messages sorted newest first, and takes only the first row. It then
 * reads that row's folder id and uid, opens the folder read-write and fetches the message. It
 * returns null when no row matches, the folder cannot be opened, the uid is not in that folder, or
 * fetching throws `MessagingException`.
 */
package com.pelmetia.mobile.setup.activation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.k9.provider.EmailProvider;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.common.MessageListColumns;

import java.util.Collections;

public class ActivationMessageFinder {
    private Context context;
    private Account account;

    public ActivationMessageFinder(Context context, Account account) {
        // Both arguments are checked up front because every later call uses them without a null
        // check.
        if (context == null || account == null) {
            throw new IllegalArgumentException("Arguments must not be null");
        }

        this.context = context;
        this.account = account;
    }

    public LocalMessage findActivationMessage() {
        // The URI scopes the query to this account's messages through its UUID.
        Uri messageUri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/" +
            account.getUuid() + "/messages");

        // The leading and trailing `%` let the pattern match the address anywhere in the sender
        // list. Sorting by date descending, then id descending, makes the first row the newest
        // match, with id breaking ties between equal dates.
        return queryMessage(messageUri, MessageListColumns.PROJECTION,
            "sender_list LIKE ?", new String[]{"%noreply-activation@activation.example%"}, "date DESC ,id DESC");
    }

    private LocalMessage queryMessage(Uri messageUri,
                                       String[] projection,
                                       String selection,
                                       String[] selectionArgs,
                                       String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor contentCursor = contentResolver.query(messageUri, projection, selection,
            selectionArgs, sortOrder);
        LocalMessage message = null;
        String uid;
        long folderId;
        try {
            if (contentCursor.moveToFirst()) {
                // These reads go by column position, so they depend on the order of
                // `MessageListColumns.PROJECTION`. Reordering that array would make these lines
                // read the wrong columns.
                folderId = contentCursor.getLong(13);
                uid = contentCursor.getString(1);
                LocalFolder localFolder = openFolder(folderId);
                if (localFolder == null) {
                    return message;
                }
                message = localFolder.getMessage(uid);
                if (message == null) {
                    return message;
                }
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                fp.add(FetchProfile.Item.BODY);
                // The body is fetched explicitly because `getMessage` alone is not relied on to
                // load it.
                localFolder.fetch(Collections.singletonList(message), fp, null);
                localFolder.close();
            }
        } catch (MessagingException e) {
            CrashReporter.getInstance().logException("Something went wrong while fetching a message", e);
            return null;
        } finally {
            // The `finally` block also runs on the early returns inside the try block, so the
            // cursor is closed on every path.
            contentCursor.close();
        }

        return message;
    }

    /**
     * Any failure while getting the store or opening the folder is reported and turned into null,
     * which `queryMessage` treats as "no message".
     */
    private LocalFolder openFolder(long folderId) {
        LocalFolder localFolder;
        try {
            LocalStore localStore = DI.get(LocalStoreProvider.class).getLocalStore(account);
            localFolder = new LocalFolder(localStore, folderId);
            localFolder.open(Folder.OPEN_MODE_RW);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            localFolder = null;
        }
        return localFolder;
    }
}
