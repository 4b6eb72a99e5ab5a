/*
 * Background request that waits for the account's first sync through the messaging controller and
 * then sets the account uid again. It returns true on success; any exception is logged and turned
 * into false, which the presenter shows as a sync error.
 */
package com.pelmetia.mobile.setup.eas;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.setup.ControllerUtilKt;

public class InitialSyncRequest extends SpiceRequest {
    private final MessagingController controller;
    private final Account account;

    public InitialSyncRequest(MessagingController controller,
            Account account) {
        super(Boolean.class);
        this.controller = controller;
        this.account = account;
        // Zero retries, so a failed sync is reported once.
        setRetryPolicy(new DefaultRetryPolicy(0, 0L, 0.0F));
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return syncAccount();
    }

    public Boolean syncAccount() {
        try {
            waitForAccountSync();
            refreshAccount();
            return true;
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
        return false;
    }

    private void waitForAccountSync() throws com.melletix.k9.mail.MessagingException {
        ControllerUtilKt.waitForAccountSync(controller, account);
    }

    private void refreshAccount() {
        String uid = account.getUid();
        account.setUid(uid);
    }
}
