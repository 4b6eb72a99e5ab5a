/*
 * Caches one LocalStore per account, keyed by account UUID, creating it on first request and
 * closing and dropping it on removal. Both methods are synchronized so concurrent callers never
 * build two stores over the same database file.
 */
package com.melletix.k9.mailstore;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.preferences.Preferences;

/**
 * One {@link LocalStore} per account, created on first use.
 */
public class LocalStoreProvider {
    private final Context context;
    private final SchemaDefinitionFactory schemaDefinitionFactory;
    private final Preferences storage;
    private final Map<String, LocalStore> localStores = new HashMap<>();

    public LocalStoreProvider(Context context, SchemaDefinitionFactory schemaDefinitionFactory, Preferences storage) {
        // Keeps the application context so cached stores do not hold on to a shorter-lived
        // component.
        this.context = context.getApplicationContext();
        this.schemaDefinitionFactory = schemaDefinitionFactory;
        this.storage = storage;
    }

    public synchronized LocalStore getLocalStore(Account account) throws MessagingException {
        LocalStore localStore = localStores.get(account.getUuid());
        // If the LocalStore constructor throws, nothing is cached and the next call tries again.
        if (localStore == null) {
            localStore = new LocalStore(account, context, schemaDefinitionFactory, storage);
            localStores.put(account.getUuid(), localStore);
        }
        return localStore;
    }

    /** Forgets the account's store (after its database was deleted). */
    public synchronized void removeInstance(Account account) {
        LocalStore localStore = localStores.remove(account.getUuid());
        if (localStore != null) {
            // A later getLocalStore for this account builds a new store, which opens the file
            // afresh.
            localStore.getDatabase().close();
        }
    }
}
