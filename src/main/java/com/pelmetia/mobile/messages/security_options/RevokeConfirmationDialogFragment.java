/*
 * Asks the user to confirm revoking access for one policy and, on OK, posts a TokenEvent carrying
 * that policy's id on the default EventBus for a subscriber to act on. newInstance only builds the
 * fragment with the id in its arguments; the caller must show it. Cancel, back and outside touches
 * post nothing.
 */
package com.pelmetia.mobile.messages.security_options;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.events.TokenEvent;

import de.greenrobot.event.EventBus;

public class RevokeConfirmationDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    public static RevokeConfirmationDialogFragment newInstance(String policyUuid) {
        RevokeConfirmationDialogFragment fragment = new RevokeConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString("policy_uuid", policyUuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires the fragment to be attached, since getActivity supplies both the strings and
        // the builder context.
        Context context = getActivity();

        String confirmRevokeTitle = context.getString(R.string.dialog_confirmation_revoke_title);
        String confirmRevokeMessage = context.getString(R.string.dialog_confirmation_revoke_message);
        String buttonPositive = context.getString(R.string.okay_action);
        String buttonNegative = context.getString(R.string.cancel_action);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(confirmRevokeTitle);
        builder.setMessage(confirmRevokeMessage);
        // Both buttons route to this fragment's onClick, which tells them apart by the which code;
        // the AlertDialog dismisses itself after either click.
        builder.setPositiveButton(buttonPositive, this);
        builder.setNegativeButton(buttonNegative, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:

                // Read from the arguments so the id survives the fragment being recreated.
                String policyUuid = getArguments().getString("policy_uuid");
                EventBus.getDefault().post(new TokenEvent(policyUuid));

                break;
            case AlertDialog.BUTTON_NEGATIVE:
            default:
                break;

        }
    }
}
