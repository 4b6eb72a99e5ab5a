/*
 * A reusable yes/no dialog whose texts and id travel in the fragment arguments, so they survive
 * the fragment being recreated. Callers create it with newInstance, may set a target fragment, and
 * show it. Button presses and cancels come back through ConfirmDialogListener with the id, which
 * lets one listener tell several dialogs apart. The listener is looked up again at each event
 * instead of being kept, so a recreated activity or target is the one that gets called.
 */
package com.pelmetia.mobile.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * A yes/no dialog that reports the pressed button, together with its dialog id, to a
 * {@link ConfirmDialogListener}: the target fragment when one is set and implements it, otherwise
 * the host activity when it implements it.
 */
public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "ConfirmDialogFragment";

    private static final String ARG_DIALOG_ID = "dialog_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Receives the outcome of the dialog. Each call carries the dialog id given to
     * {@link #newInstance}.
     */
    public interface ConfirmDialogListener {
        /** The positive button was pressed. */
        void onDialogPositive(int dialogId);

        /** The negative button was pressed. */
        void onDialogNegative(int dialogId);

        /** The dialog was cancelled with Back or an outside tap (only when cancelable). */
        void onDialogCancel(int dialogId);
    }

    /**
     * Values go into arguments instead of fields because the system recreates fragments with the
     * no-argument constructor and restores only the arguments.
     */
    public static ConfirmDialogFragment newInstance(int dialogId, String title, String message,
                                                    String positiveText, String negativeText) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setPositiveButton(args.getString(ARG_POSITIVE), this);
        // Both buttons report to this fragment's onClick, which tells them apart by the which
        // value. Cancelable is left at the default, so Back and outside taps end in onCancel.
        builder.setNegativeButton(args.getString(ARG_NEGATIVE), this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConfirmDialogListener listener = getListener();
        // With no listener the press is dropped, though the AlertDialog still dismisses itself.
        if (listener == null) {
            return;
        }
        int dialogId = getDialogId();
        // Only the positive and negative buttons exist, so any other which value is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onDialogPositive(dialogId);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.onDialogNegative(dialogId);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ConfirmDialogListener listener = getListener();
        if (listener != null) {
            // A cancel is reported separately from a negative press, so a listener can treat the
            // two differently.
            listener.onDialogCancel(getDialogId());
        }
    }

    private int getDialogId() {
        // getInt returns 0 when the id is absent, which happens only for a fragment not built with
        // newInstance.
        return getArguments().getInt(ARG_DIALOG_ID);
    }

    private ConfirmDialogListener getListener() {
        // The target fragment wins over the activity. A target that does not implement the
        // interface is passed over and the activity is tried next; for example, a target without
        // the interface and an activity with it means the activity gets the calls.
        Fragment target = getTargetFragment();
        if (target instanceof ConfirmDialogListener) {
            return (ConfirmDialogListener) target;
        }
        if (getActivity() instanceof ConfirmDialogListener) {
            return (ConfirmDialogListener) getActivity();
        }
        return null;
    }
}
