/*
 * Shows an indeterminate progress dialog whose title, message and cancelability come from the
 * fragment arguments. Every factory method delegates to the three-argument newInstance, so the
 * argument keys are written in one place. If the user cancels, the hosting activity is told only
 * when it implements CancelListener.
 */
package com.pelmetia.mobile.common.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressDialogFragment extends DialogFragment {

    public interface CancelListener {
        void onCancelled(ProgressDialogFragment fragment);
    }

    public static ProgressDialogFragment newInstanceWithMessage(String message) {
        // A null title is stored and later passed to setTitle, so the dialog shows just the
        // message.
        return newInstance(null, message, true);
    }

    public static ProgressDialogFragment newInstance(String title, String message) {
        return newInstance(title, message, true);
    }

    public static ProgressDialogFragment newNonCancelableInstance(String message) {
        return newInstance(null, message, false);
    }

    public static ProgressDialogFragment newInstance(String title, String message, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        boolean cancelable = args.getBoolean("cancelable");
        // Set on the fragment rather than the dialog; when false, back press and outside touches
        // do not cancel it, so onCancel is never reached.
        setCancelable(cancelable);
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        FragmentActivity activity = getActivity();
        // An activity that does not implement CancelListener is skipped without error; the
        // fragment still finishes cancelling below.
        if(activity instanceof CancelListener) {
            ((CancelListener)activity).onCancelled(this);
        }
        super.onCancel(dialog);
    }
}
