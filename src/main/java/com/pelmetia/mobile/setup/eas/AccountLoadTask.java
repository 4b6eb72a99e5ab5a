/*
 * Loads an account by UUID from the preferences on the AsyncTask thread pool and hands it to a
 * callback on the main thread. The static load method builds the task and starts it at once.
 * doInBackground delegates to loadAccount and onPostExecute delegates to deliverResult; both are
 * protected, so a subclass can replace the lookup or the delivery.
 */
package com.pelmetia.mobile.setup.eas;

import android.content.Context;
import android.os.AsyncTask;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

public class AccountLoadTask extends AsyncTask<Void, Void, Account> {
    public interface AccountCallback {
        void onAccountLoaded(Account account);
    }

    private final Context context;
    private final String accountUuid;
    private final AccountCallback callback;

    private AccountLoadTask(Context context, String accountUuid,
            AccountCallback callback) {
        this.context = context;
        this.accountUuid = accountUuid;
        this.callback = callback;
    }

    public static void load(Context context, String accountUuid,
            AccountCallback callback) {
        // THREAD_POOL_EXECUTOR lets several loads run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        new AccountLoadTask(context, accountUuid, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Account doInBackground(Void... params) {
        return loadAccount(params);
    }

    @Override
    protected void onPostExecute(Account account) {
        deliverResult(account);
    }

    protected Account loadAccount(Void... args) {
        // Whatever the preferences return, null included, goes unchanged to the callback.
        return Preferences.getPreferences(context).getAccount(accountUuid);
    }

    protected void deliverResult(Account account) {
        callback.onAccountLoaded(account);
    }
}
