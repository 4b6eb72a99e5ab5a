/*
 * handleFailure() sorts each ViewResult into three cases: no secure content clears the cached
 * Bundle, a displayable result replaces it, and any other result clears it and puts a matching
 * error text in the view. An I/O failure also starts listening for a default network. At most one
 * NetworkCallback is registered at a time; when the platform reports a network, the callback is
 * unregistered on the main thread and the owner is told once. stop() removes a pending
 * registration when the owner goes away.
 */
package com.pelmetia.mobile.messages.messagedetail.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.messages.messagedetail.view.MessageTopView;
import com.pelmetia.mobile.secure.ViewResult;

/**
 * Fragment-side state of a secure message: shows decryption failures in the message view,
 * remembers the last successful result for reply and forward, and after a network failure waits
 * for the network to return before reporting that the message can be loaded again.
 */
public class CryptoHelper {

    public interface CryptoCallback {
        void onNetworkRestored();
    }

    private final Context context;
    private final CryptoCallback callback;
    /**
     * onAvailable is posted through this handler, so the check of networkCallback and the owner's
     * callback run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null whenever the last handled result was not a Display; returned as-is by
     * getCachedDecryptionResult().
     */
    private Bundle cachedDecryptionResult;
    private ConnectivityManager.NetworkCallback networkCallback;

    public CryptoHelper(Context context, CryptoCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns true when the result is a failure, which is then shown in the view. A null result
     * (plain message), a displayable result and a message that is not secure are not failures.
     */
    public boolean handleFailure(MessageTopView messageTopView, ViewResult result) {
        if (result == null || result instanceof ViewResult.NotSecureMessage) {
            cachedDecryptionResult = null;
            return false;
        }

        if (result instanceof ViewResult.Display) {
            cacheResult((ViewResult.Display) result);
            return false;
        }

        cachedDecryptionResult = null;
        // The view is cleared first, so the error line replaces any earlier body rather than
        // appearing next to it.
        messageTopView.clear();
        messageTopView.showError(context.getString(errorTextFor(result)));

        if (result instanceof ViewResult.IoFailure) {
            waitForNetwork();
        }

        return true;
    }

    /**
     * A Bundle with the policy id and contract URL of the last displayed secure message, or null.
     */
    public Parcelable getCachedDecryptionResult() {
        return cachedDecryptionResult;
    }

    public void stop() {
        stopWaitingForNetwork();
    }

    private void cacheResult(ViewResult.Display display) {
        Bundle bundle = new Bundle();
        Contract contract = display.getContract();
        // A Display without a contract still caches a Bundle, with a null policy_id; readers of
        // the Bundle must use these key names.
        bundle.putString("policy_id", contract != null ? contract.getPolicyId() : null);
        bundle.putString("contract_url", display.getContractUrl());
        cachedDecryptionResult = bundle;
    }

    private int errorTextFor(ViewResult result) {
        if (result instanceof ViewResult.Revoked) {
            return R.string.secure_message_revoked_body_text;
        } else if (result instanceof ViewResult.Expired) {
            return R.string.secure_message_expired_body_text;
        } else if (result instanceof ViewResult.Unauthorized || result instanceof ViewResult.Forbidden) {
            return R.string.secure_message_unauthorized_body_text;
        } else if (result instanceof ViewResult.IoFailure) {
            return R.string.status_network_error;
        } else {
            return R.string.secure_message_unknown_error_body_text;
        }
    }

    private void waitForNetwork() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A registration already in place is kept, so repeated IoFailure results register only one
        // callback.
        if (connectivityManager == null || networkCallback != null) {
            return;
        }
        // With a network already up the failure lies elsewhere; a retry would only fail again.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return;
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A post may run after stopWaitingForNetwork() cleared the field, e.g.
                        // when stop() came between onAvailable and the post; this check drops it
                        // and also makes several onAvailable calls report only once.
                        if (networkCallback != null) {
                            stopWaitingForNetwork();
                            callback.onNetworkRestored();
                        }
                    }
                });
            }
        };
        // Registers for the default network, so onAvailable fires once one becomes available.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private void stopWaitingForNetwork() {
        if (networkCallback == null) {
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // Cleared even when the service is missing, so a later IoFailure can register again.
        networkCallback = null;
    }
}
