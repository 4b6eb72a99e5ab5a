/*
 * Shows an error dialog about a CksError and reports the user's choice to a listener. newInstance
 * copies only the owner name and support URL into the fragment arguments, so those two strings are
 * all the dialog has after being recreated; onCreateDialog builds the message from the owner name.
 * Button clicks and cancellation are forwarded through getListener, which picks the parent
 * fragment if there is one, otherwise the hosting activity, and throws ClassCastException at that
 * moment if it does not implement CksErrorListener.
 */
package com.pelmetia.mobile.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.api.dto.CksError;

public class CksErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_OWNER_NAME = "ownerName";
    private static final String ARG_SUPPORT_URL = "supportUrl";

    public interface CksErrorListener {
        void onContactSupportRequested(String supportUrl);
        void onCancelled();
    }

    /**
     * error.details is dereferenced here, so it must not be null; either string inside it may be
     * null and is stored as is.
     */
    public static CksErrorDialogFragment newInstance(CksError error) {
        CksErrorDialogFragment fragment = new CksErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OWNER_NAME, error.details.ownerName);
        args.putString(ARG_SUPPORT_URL, error.details.ownerSupportUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(
                R.string.cks_error_dialog_message_format,
                getArguments().getString(ARG_OWNER_NAME));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cks_error_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.cks_error_contact_support_action, this);
        builder.setNegativeButton(R.string.cancel_action, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Only the positive and negative buttons are set on this dialog, so any other button value
        // falls through and does nothing.
        switch(button) {
            case DialogInterface.BUTTON_POSITIVE:
                getListener().onContactSupportRequested(getSupportUrl());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                getListener().onCancelled();
                break;
        }
    }

    /**
     * Called when the dialog is dismissed without a button (back press or touch outside), so the
     * listener gets onCancelled both for this and for the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getListener().onCancelled();
    }

    private String getSupportUrl() {
        return getArguments().getString(ARG_SUPPORT_URL);
    }

    private CksErrorListener getListener() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            return asListener(parentFragment);
        }
        else {
            return asListener(getActivity());
        }
    }

    private CksErrorListener asListener(Object listener) {
        try {
            return (CksErrorListener) listener;
        } catch (ClassCastException e) {
            // The original exception is replaced by one whose message names the class that was
            // cast.
            throw new ClassCastException(listener.getClass() + " must implement CksErrorDialogFragmentListener");
        }
    }

}
