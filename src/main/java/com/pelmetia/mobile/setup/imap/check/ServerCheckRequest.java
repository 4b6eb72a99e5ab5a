/*
 * Runs a login check against an account's incoming server, outgoing server or both as a RoboSpice
 * background request, and turns the outcome into a ServerCheckResponse. The constructor takes the
 * messaging controller and preferences from DI, and loadDataFromNetwork only delegates to
 * performCheck. A successful incoming check also saves the account through Preferences. Failures
 * are returned as user-facing error strings instead of being thrown.
 */
package com.pelmetia.mobile.setup.imap.check;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.MessagingException;
import com.melletix.pelmetia.k9.R;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry;

import timber.log.Timber;

public class ServerCheckRequest extends SpiceRequest {
    private final Context context;
    private final Account account;
    private final boolean checkIncoming;
    private final boolean checkOutgoing;
    private final String serverHost;
    private final MessagingController messagingController;
    private final Preferences preferences;

    /**
     * Same as the five-argument constructor, with no server host.
     */
    public ServerCheckRequest(Context context, Account account, boolean checkIncoming, boolean checkOutgoing) {
        this(context, account, checkIncoming, checkOutgoing, null);
    }

    public ServerCheckRequest(Context context, Account account, boolean checkIncoming, boolean checkOutgoing, final String serverHost) {
        super(ServerCheckResponse.class);
        this.messagingController = DI.get(MessagingController.class);
        this.preferences = DI.get(Preferences.class);
        // Keeps only the application context, so a request running in the background does not hold
        // on to an activity context.
        this.context = context.getApplicationContext();
        this.account = account;
        this.checkIncoming = checkIncoming;
        this.checkOutgoing = checkOutgoing;
        this.serverHost = serverHost;
        // No retries and no delay, so the spice service reports a failed check once instead of
        // repeating it.
        this.setRetryPolicy(new DefaultRetryPolicy(0, 0L, 0.0F));
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return this.performCheck();
    }

    /**
     * Incoming is checked before outgoing. When both flags are set and both succeed, the outgoing
     * response replaces the incoming one. When neither flag is set, the result is null. An
     * exception in the incoming check skips the outgoing check entirely.
     */
    public ServerCheckResponse performCheck() throws Exception {
        ServerCheckResponse response = null;
        try {
            if (this.checkIncoming) {
                response = this.checkIncomingServer();
            }
            if (this.checkOutgoing) {
                response = this.checkOutgoingServer();
            }
        } catch (AuthenticationFailedException e) {
            Timber.e(e, "Authentication error");
            response = new ServerCheckResponse(this.context.getString(R.string.manual_setup_authentication_failed));
        } catch (MessagingException e) {
            response = new ServerCheckResponse(this.context.getString(R.string.unable_to_connect));
        } catch (Throwable e) {
            response = new ServerCheckResponse(this.context.getString(R.string.server_error));
        }
        return response;
    }

    private ServerCheckResponse checkIncomingServer() throws MessagingException {
        if (MailProviderRegistry.load(this.context).find(this.serverHost) != null) {
            // The lookup result is not used
        }
        // The account is saved only after the incoming check returns without throwing, so a failed
        // check does not reach saveAccount.
        this.messagingController.checkIncomingServer(this.account);
        this.preferences.saveAccount(this.account);
        return new ServerCheckResponse(true);
    }

    private ServerCheckResponse checkOutgoingServer() throws MessagingException {
        this.messagingController.checkOutgoingServer(this.account);
        return new ServerCheckResponse(true);
    }
}
