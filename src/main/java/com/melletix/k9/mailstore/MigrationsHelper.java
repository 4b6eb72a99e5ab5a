/*
 * Gives a schema upgrade step the account, its settings storage and its local store while it runs.
 */
package com.melletix.k9.mailstore;

import com.melletix.k9.Account;
import com.melletix.k9.preferences.Preferences;

/**
 * What a schema upgrade of an account's message database may use.
 */
public interface MigrationsHelper {
    Account getAccount();

    /** The settings storage (account settings keys such as "&lt;uuid&gt;.policyKey"). */
    Preferences getStorage();

    LocalStore getLocalStore();
}
