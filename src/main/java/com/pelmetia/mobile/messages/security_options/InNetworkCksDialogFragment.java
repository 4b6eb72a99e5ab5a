/*
 * Shows an informational alert about in-network CKS security with an OK button and a learn-more
 * button that opens an FAQ web page. Neither button returns a result; both cancel the dialog after
 * their action.
 */
package com.pelmetia.mobile.messages.security_options;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.events.MoreInfoDisplayedEvent;

public class InNetworkCksDialogFragment extends DialogFragment {

    public InNetworkCksDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.in_network_cks_dialog_title)
                .setMessage(R.string.in_network_cks_dialog_message)
                .setNegativeButton(R.string.in_network_cks_dialog_learn_more_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page is opened before the dialog is cancelled, while the fragment is
                        // still attached, since startActivity goes through its host.
                        openLearnMore();
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @SuppressLint("InlinedApi")
    private void openLearnMore() {
        // The analytics event is recorded even when no app can open the page.
        Analytics.getInstance().track(new MoreInfoDisplayedEvent());
        String urlVal = "https://www.vendor.example/faq/customer-key-server/";
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlVal));
            // FLAG_ACTIVITY_NEW_DOCUMENT opens the page as its own entry in recents on platforms
            // that support it; the lint suppression covers this newer constant.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.error_activity_not_found,
                    Toast.LENGTH_LONG).show();
        }
    }
}
