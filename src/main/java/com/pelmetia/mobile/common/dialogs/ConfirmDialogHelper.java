package com.pelmetia.mobile.common.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A util used to build the dialog that asks user for confirmation ("Yes"/"No") for entered action.
 */
public class ConfirmDialogHelper {

    /**
     * Builds a regular confirmation dialog, where the positive button leads to passed positiveAction execution,
     * and the negative button leads to execution of the optional negativeAction.
     * Both buttons dismiss the dialog first.
     *
     * @param activity         an {@link Activity} in context of which the dialog is built
     * @param dialogId         id of the managed dialog that is dismissed when a button is pressed
     * @param titleTextId      id of the string resource holding dialog's title
     * @param messageText      string containing dialog message
     * @param positiveButtonId id of the string resource that will be used as positive button caption
     * @param negativeButtonId id of the string resource that will be used as negative button caption
     * @param positiveAction   a {@link Runnable} that will be called whenever user presses the positive button
     * @param negativeAction   a {@link Runnable} that will be called whenever user presses the negative button, may be null
     * @return dialog object
     */
    public static Dialog showConfirmDialog(final Activity activity, final int dialogId,
            final int titleTextId, final String messageText,
            final int positiveButtonId, final int negativeButtonId,
            final Runnable positiveAction, final Runnable negativeAction) {
        // dialogId must be a dialog shown through this activity's managed dialogs. Otherwise
        // dismissDialog throws IllegalArgumentException when either button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleTextId);
        builder.setMessage(messageText);
        builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the action runs, so the action never runs while
                // this dialog is still open under the same id.
                activity.dismissDialog(dialogId);
                // positiveAction is required. It is run without a null check, so a null only fails
                // when the button is pressed.
                positiveAction.run();
            }
        });
        builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.dismissDialog(dialogId);
                // A null negativeAction makes this button only dismiss the dialog.
                if (negativeAction != null) {
                    negativeAction.run();
                }
            }
        });
        return builder.create();
    }
}
