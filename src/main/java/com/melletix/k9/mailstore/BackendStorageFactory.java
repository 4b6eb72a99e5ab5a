/*
 * Builds a new LocalBackendStorage around the account's local store each time a backend asks;
 * nothing is cached here.
 */
package com.melletix.k9.mailstore;

import com.melletix.k9.Account;
import com.melletix.k9.backend.api.FolderRepository;
import com.melletix.k9.mail.MessagingException;

/**
 * Hands a backend the local store of an account in the form it writes server changes to.
 */
public class BackendStorageFactory {
    private final LocalStoreProvider localStoreProvider;

    public BackendStorageFactory(LocalStoreProvider localStoreProvider) {
        this.localStoreProvider = localStoreProvider;
    }

    public FolderRepository getBackendStorage(Account account) throws MessagingException {
        // Errors while getting the local store pass through as MessagingException.
        return new LocalBackendStorage(localStoreProvider.getLocalStore(account));
    }
}
