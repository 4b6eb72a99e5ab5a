/*
 * Shows a fixed alert telling the user a feature is disabled by an administrator, with one OK
 * button and no result sent back to any caller.
 */
package com.pelmetia.mobile.messages.security_options;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.pelmetia.k9.R;

public class DisabledByAdminDialogFragment extends DialogFragment {
    public DisabledByAdminDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.disabled_by_admin_dialog_title)
                .setMessage(R.string.disabled_by_admin_dialog_message)
                .setNegativeButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling instead of dismissing also runs the fragment's cancel
                        // callback, the same path taken by back or an outside touch.
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
