package com.melletix.k9.controller;

/**
 * Points at one folder of an account.
 */
public class FolderReference {
    private final String accountUuid;
    private final String folderServerId;

    public FolderReference(String accountUuid, String folderServerId) {
        this.accountUuid = accountUuid;
        this.folderServerId = folderServerId;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getFolderServerId() {
        return folderServerId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderReference && ((FolderReference) o).accountUuid.equals(accountUuid)
                && ((FolderReference) o).folderServerId.equals(folderServerId);
    }

    @Override
    public int hashCode() {
        return 31 * accountUuid.hashCode() + folderServerId.hashCode();
    }
}
