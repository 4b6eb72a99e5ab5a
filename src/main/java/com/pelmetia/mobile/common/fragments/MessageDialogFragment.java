/*
 * Shows a dialog with a title, a message and a single OK button that dismisses it; title and
 * message travel in the fragment arguments so they survive the fragment being recreated.
 */
package com.pelmetia.mobile.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Simply shows an informative message + "ok" button (and just dismisses
 * when the button is clicked).
 */
public class MessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Either value may be null; the dialog then gets no title or no message text.
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK is the only button set, so this check is always true for clicks coming from this
        // dialog.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            dismiss();
        }
    }
}
