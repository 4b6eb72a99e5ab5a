/*
 * Creates a new FolderRepository for the given account on every call; all of them share one
 * LocalStoreProvider.
 */
package com.melletix.k9.mailstore;

import com.melletix.k9.Account;

/**
 * Hands out the folder repository of an account.
 */
public class FolderRepositoryManager {
    private final LocalStoreProvider localStoreProvider;

    public FolderRepositoryManager(LocalStoreProvider localStoreProvider) {
        this.localStoreProvider = localStoreProvider;
    }

    public FolderRepository getFolderRepository(Account account) {
        return new FolderRepository(localStoreProvider, account);
    }
}
