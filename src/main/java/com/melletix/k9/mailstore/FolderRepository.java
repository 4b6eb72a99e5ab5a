/*
 * Builds the folder-list view of one account. It reads every LocalFolder from the account's local
 * store and drops the hidden ones. Each remaining folder becomes a Folder whose type comes first
 * from the account's special-folder settings, and the result is sorted. A store error yields an
 * empty list instead of an exception, so callers cannot tell an empty account from an unreadable
 * one.
 */
package com.melletix.k9.mailstore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;

/**
 * The folders of one account, read from its local store.
 */
public class FolderRepository {
    private final LocalStoreProvider localStoreProvider;
    private final Account account;

    public FolderRepository(LocalStoreProvider localStoreProvider, Account account) {
        this.localStoreProvider = localStoreProvider;
        this.account = account;
    }

    /** The visible folders, inbox first, then by name. An unreadable store gives an empty list. */
    public List<Folder> getFolders() {
        List<Folder> folders = new ArrayList<>();
        try {
            for (LocalFolder localFolder : localStoreProvider.getLocalStore(account).getFolders()) {
                if (!localFolder.isVisible()) {
                    continue;
                }
                folders.add(new Folder(localFolder.getDatabaseId(), localFolder.getServerId(),
                        localFolder.getName(), folderTypeOf(localFolder)));
            }
        } catch (MessagingException e) {
            return Collections.emptyList();
        }
        // Inbox-typed folders sort before all others; the rest sort case-insensitively by name,
        // with a null name treated as an empty string. Example: Sent, INBOX, archive sorts to
        // INBOX, archive, Sent.
        Collections.sort(folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder a, Folder b) {
                boolean aInbox = a.getType() == FolderType.INBOX;
                boolean bInbox = b.getType() == FolderType.INBOX;
                if (aInbox != bInbox) {
                    return aInbox ? -1 : 1;
                }
                String aName = a.getName() != null ? a.getName() : "";
                String bName = b.getName() != null ? b.getName() : "";
                return aName.compareToIgnoreCase(bName);
            }
        });
        return folders;
    }

    private FolderType folderTypeOf(LocalFolder folder) {
        String serverId = folder.getServerId();
        // A folder without a server id can match no account setting, so it is always REGULAR.
        if (serverId == null) {
            return FolderType.REGULAR;
        }
        // The account's folder settings override the stored type. The checks run in this order, so
        // a server id configured for two roles gets the first match; for example, inbox wins over
        // outbox.
        if (serverId.equals(account.getInboxFolder())) {
            return FolderType.INBOX;
        } else if (serverId.equals(account.getOutboxFolder())) {
            return FolderType.OUTBOX;
        } else if (serverId.equals(account.getDraftsFolder())) {
            return FolderType.DRAFTS;
        } else if (serverId.equals(account.getSentFolder())) {
            return FolderType.SENT;
        } else if (serverId.equals(account.getTrashFolder())) {
            return FolderType.TRASH;
        } else if (serverId.equals(account.getSpamFolder())) {
            return FolderType.SPAM;
        } else if (serverId.equals(account.getArchiveFolder())) {
            return FolderType.ARCHIVE;
        }
        // A folder named in no account setting keeps the type stored in its row.
        return folder.getType();
    }
}
