/*
 * Reloads the account registry and then the global settings, both from the same settings storage
 * the Preferences instance holds.
 */
package com.melletix.k9;

import android.content.Context;

/**
 * Makes the app see current account state: reloads the accounts from the settings storage
 * and the global settings.
 */
public final class AccountRefresher {
    private AccountRefresher() {
    }

    public static void refresh(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        preferences.reload();
        K9.loadPrefs(preferences.getStorage());
    }
}
