/*
 * Keeps the app's accounts in an in-memory map that is loaded from the settings storage the first
 * time any accessor needs it and rebuilt by reload. Every public method is synchronized on the
 * registry, so the map, the pending unsaved account and the storage writes all change under one
 * lock. newAccount adds an account to the map only. saveAccount and deleteAccount then rewrite the
 * stored uuid list and the account's own keys, each in a single StorageEditor commit. An account
 * made by newAccount stays pending until it is saved, and loading keeps it in the map.
 */
package com.melletix.k9;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

import com.melletix.k9.preferences.StorageEditor;

/**
 * The account registry. Accounts are kept in the settings storage: the comma separated uuid
 * list under "accountUuids", the default account under "defaultAccountUuid", and each account's
 * settings under its own prefix.
 */
public class Preferences {
    private static final String ACCOUNT_UUIDS = "accountUuids";
    private static final String DEFAULT_ACCOUNT_UUID = "defaultAccountUuid";

    private final com.melletix.k9.preferences.Preferences storage;
    private Map<String, Account> accounts;
    private Account newAccount;

    public Preferences(com.melletix.k9.preferences.Preferences storage) {
        this.storage = storage;
    }

    /** The registry held by the DI container. */
    public static Preferences getPreferences(Context context) {
        return DI.get(Preferences.class);
    }

    public com.melletix.k9.preferences.Preferences getStorage() {
        return storage;
    }

    /**
     * Builds a fresh LinkedHashMap, so iteration follows the stored uuid order, then swaps it in
     * whole. Empty pieces are skipped: "a,,b" loads only a and b.
     */
    private synchronized void loadAccounts() {
        Map<String, Account> loaded = new LinkedHashMap<>();
        String accountUuids = storage.getString(ACCOUNT_UUIDS, null);
        if (accountUuids != null && !accountUuids.isEmpty()) {
            for (String uuid : accountUuids.split(",")) {
                if (uuid.isEmpty()) {
                    continue;
                }
                Account account = new Account(uuid);
                account.loadFrom(storage);
                loaded.put(uuid, account);
            }
        }
        // The pending account is not in the stored list, so it is re-added here; otherwise reload
        // would drop it.
        if (newAccount != null) {
            loaded.put(newAccount.getUuid(), newAccount);
        }
        accounts = loaded;
    }

    /** Reads the accounts again from the storage. */
    public synchronized void reload() {
        loadAccounts();
    }

    /** All accounts, in the order they were created. */
    public synchronized List<Account> getAccounts() {
        if (accounts == null) {
            loadAccounts();
        }
        // Returns a copy of the values, so callers cannot change the map, and later changes do not
        // show in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(accounts.values()));
    }

    public synchronized Account getAccount(String uuid) {
        if (accounts == null) {
            loadAccounts();
        }
        // A null uuid returns null without a map lookup, but the load above still runs.
        return uuid == null ? null : accounts.get(uuid);
    }

    /**
     * A new account with a fresh uuid. It is listed at once and stored on the first
     * {@link #saveAccount(Account)}.
     */
    public synchronized Account newAccount() {
        if (accounts == null) {
            loadAccounts();
        }
        // The account goes into the map but not into the stored list. getDefaultAccount skips it
        // until saveAccount clears this field.
        newAccount = new Account();
        newAccount.setAccountNumber(generateAccountNumber());
        accounts.put(newAccount.getUuid(), newAccount);
        return newAccount;
    }

    /**
     * Returns the lowest non-negative number that no account in the map uses, rescanning from the
     * start after each clash. With numbers 0, 1 and 3 it tries 0, then 1, then 2, which is free.
     * It needs the map loaded, which newAccount does first.
     */
    private int generateAccountNumber() {
        int number = 0;
        boolean taken = true;
        while (taken) {
            taken = false;
            for (Account account : accounts.values()) {
                if (account.getAccountNumber() == number) {
                    taken = true;
                    number++;
                    break;
                }
            }
        }
        return number;
    }

    /**
     * The default account: the chosen one, else the first stored account; null when there is
     * none (an account from {@link #newAccount()} that was never saved does not count).
     */
    public synchronized Account getDefaultAccount() {
        String defaultUuid = storage.getString(DEFAULT_ACCOUNT_UUID, null);
        Account defaultAccount = getAccount(defaultUuid);
        // A missing stored default, or one naming an account not in the map, falls back to the
        // first account in list order that is not the pending one.
        if (defaultAccount == null) {
            List<Account> all = getAccounts();
            for (Account account : all) {
                if (account != newAccount) {
                    return account;
                }
            }
            return null;
        }
        return defaultAccount;
    }

    /** Writes the account's settings and adds it to the account list if needed. */
    public synchronized void saveAccount(Account account) {
        if (accounts == null) {
            loadAccounts();
        }
        StorageEditor editor = storage.edit();
        // Reads the list from storage, not from the map, so other in-memory entries are not
        // written. With no stored list, the default "" splits into one empty piece, which the
        // check below drops.
        String accountUuids = storage.getString(ACCOUNT_UUIDS, "");
        List<String> uuids = new ArrayList<>();
        for (String uuid : accountUuids.split(",")) {
            if (!uuid.isEmpty()) {
                uuids.add(uuid);
            }
        }
        // The list is rewritten only when the uuid is new. The uuid is appended at the end, so the
        // stored order stays creation order.
        if (!uuids.contains(account.getUuid())) {
            uuids.add(account.getUuid());
            editor.putString(ACCOUNT_UUIDS, join(uuids));
        }
        account.saveTo(editor);
        editor.commit();
        // Cleared once the list and settings are committed together, since the account is now in
        // the stored list and loadAccounts no longer needs to re-add it.
        if (account == newAccount) {
            newAccount = null;
        }
        accounts.put(account.getUuid(), account);
    }

    /** Removes the account and all its settings. */
    public synchronized void deleteAccount(Account account) {
        if (accounts == null) {
            loadAccounts();
        }
        accounts.remove(account.getUuid());
        if (account == newAccount) {
            newAccount = null;
        }
        StorageEditor editor = storage.edit();
        List<String> uuids = new ArrayList<>();
        for (String uuid : storage.getString(ACCOUNT_UUIDS, "").split(",")) {
            if (!uuid.isEmpty() && !uuid.equals(account.getUuid())) {
                uuids.add(uuid);
            }
        }
        editor.putString(ACCOUNT_UUIDS, join(uuids));
        String prefix = account.getKeyPrefix();
        // Removes every stored key that begins with the account's key prefix, along with the list
        // update, in the single commit below.
        for (String key : storage.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        // The default pointer is removed only when it names this account, and getDefaultAccount
        // then falls back to the first remaining account.
        if (account.getUuid().equals(storage.getString(DEFAULT_ACCOUNT_UUID, null))) {
            editor.remove(DEFAULT_ACCOUNT_UUID);
        }
        editor.commit();
    }

    /**
     * Joins with commas and no trailing separator: [a, b] gives "a,b", and an empty list gives "".
     */
    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
