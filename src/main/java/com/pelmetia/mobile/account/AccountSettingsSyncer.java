/*
 * Loads an account from the preferences store on a background thread and hands it to a callback,
 * and clears the stored security lock for an account. In loadAccount, the AsyncTask reads in
 * doInBackground and delivers in onPostExecute, so the callback runs on the main thread once the
 * read has finished.
 */
package com.pelmetia.mobile.account;

import android.os.AsyncTask;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

public class AccountSettingsSyncer {
    private final Preferences preferences;
    private final PelmetiaSettingsRepository settingsRepository;
    
    AccountSettingsSyncer(Preferences preferences, PelmetiaSettingsRepository settingsRepository) {
        this.preferences = preferences;
        this.settingsRepository = settingsRepository;
    }

    public void loadAccount(final String uuid, final AccountCallback callback) {
        AsyncTask<Void, Void, Account> loadOperation = new AsyncTask<Void, Void, Account>() {
            @Override
            protected Account doInBackground(Void[] params) {
                return fetchAccount(params);
            }

            @Override
            protected void onPostExecute(Account result) {
                deliverAccount(result);
            }

            protected Account fetchAccount(Void... params) {
                return preferences.getAccount(uuid);
            }

            protected void deliverAccount(Account result) {
                callback.onAccountLoaded(result);
            }
        };
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        loadOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void clearSecurityLock(final Account account) {
        // Clears the security lock flag for this account's uuid. No settings are fetched.
        settingsRepository.setSecurityLock(account.getUuid(), false);
    }
    
    /**
     * Receives whatever Preferences.getAccount returned for the requested uuid.
     */
    public interface AccountCallback {
        void onAccountLoaded(Account account);
    }
}
