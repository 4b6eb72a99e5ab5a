/*
 * Runs automatic server discovery for an email address as a RoboSpice background request. The
 * ImapSmtpDiscoveryResult it produces is null when nothing was found or the request was cancelled.
 */
package com.pelmetia.mobile.setup.imap.discover;

import android.content.Context;

import com.octo.android.robospice.request.SpiceRequest;
import com.pelmetia.mobile.common.Validation;
import com.pelmetia.mobile.config2.AppConfig;

public class DiscoverRequest extends SpiceRequest {
    private final Context context;
    private final String email;
    private final String username;
    private final String password;
    private final AppConfig appConfig;

    public DiscoverRequest(Context context, String email, String username, String password, AppConfig appConfig) {
        super(ImapSmtpDiscoveryResult.class);
        this.context = context.getApplicationContext();
        this.email = Validation.normalize(email);
        // A null username falls back to the email argument as passed, not to its normalized form.
        this.username = username != null ? username : email ;
        this.password = Validation.normalize(password);
        this.appConfig = appConfig;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return this.discover();
    }

    public ImapSmtpDiscoveryResult discover() {
        // Bridges the request's own cancelled state into the discovery chain, so cancelling the
        // request stops the work at the next check.
        CancellationCheck cancelCheck = new CancellationCheck() {
            @Override
            public boolean isCancelled() {
                return DiscoverRequest.this.isCancelled();
            }
        };
        return AutoDiscovery.create(context, cancelCheck, email, username, password, appConfig).discover();
    }
}
