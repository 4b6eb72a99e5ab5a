/*
 * Holds a named search limited to a list of account uuids and a list of folder server ids, and
 * carries it between Android components as a Parcel. Both add methods skip values already present,
 * and the getters return read-only views, so the lists can only grow through the add methods.
 * writeToParcel writes the name, then the account list, then the folder list, and CREATOR reads
 * them back in that same order into fresh lists before copying them into the new search.
 */
package com.melletix.k9.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a message list shows: the accounts and folders it is limited to.
 */
public class MessageSearch implements Parcelable {
    private final String name;
    private final List<String> accountUuids = new ArrayList<>();
    private final List<String> allowedFolders = new ArrayList<>();

    public MessageSearch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAccountUuid(String accountUuid) {
        // contains scans the whole list, so each add is linear in the list size; first-added order
        // is kept.
        if (!accountUuids.contains(accountUuid)) {
            accountUuids.add(accountUuid);
        }
    }

    public List<String> getAccountUuids() {
        // The view is backed by the live list, so later adds show through to a caller holding it.
        return Collections.unmodifiableList(accountUuids);
    }

    public void addAllowedFolder(String folderServerId) {
        if (!allowedFolders.contains(folderServerId)) {
            allowedFolders.add(folderServerId);
        }
    }

    public List<String> getFolderServerIds() {
        return Collections.unmodifiableList(allowedFolders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(accountUuids);
        dest.writeStringList(allowedFolders);
    }

    public static final Creator<MessageSearch> CREATOR = new Creator<MessageSearch>() {
        @Override
        public MessageSearch createFromParcel(Parcel source) {
            // Reads must follow the write order of writeToParcel; reading folders before uuids
            // would swap the two lists.
            MessageSearch search = new MessageSearch(source.readString());
            List<String> uuids = new ArrayList<>();
            source.readStringList(uuids);
            List<String> folders = new ArrayList<>();
            source.readStringList(folders);
            // addAll writes straight into the lists and skips the duplicate check, which holds
            // because writeToParcel only writes lists built by the add methods.
            search.accountUuids.addAll(uuids);
            search.allowedFolders.addAll(folders);
            return search;
        }

        @Override
        public MessageSearch[] newArray(int size) {
            return new MessageSearch[size];
        }
    };
}
