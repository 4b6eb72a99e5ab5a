/*
 * Lets the user pick or clear a message expiration date and reports the choice to a target
 * fragment through its onActivityResult. showExpirationDialog puts the starting date in the
 * arguments, links the requesting fragment and request code, and shows the dialog. onCreateDialog
 * seeds the picker from those arguments or from saved state, and the picker's listener keeps
 * selectedDate current. The set button returns RESULT_OK with the chosen date, the remove button
 * returns RESULT_OK with a null date, and cancelling returns RESULT_CANCELED with no intent.
 */
package com.pelmetia.mobile.messages.security_options;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.melletix.pelmetia.k9.R;

import org.joda.time.DateTime;

public class ExpirationDateDialogFragment extends DialogFragment {
    /**
     * expirationDate may be null, and then the picker opens on today; the caller reads the
     * "expirationDate" extra in onActivityResult for the given requestCode.
     */
    public static void showExpirationDialog(Fragment parentFragment, int requestCode, DateTime expirationDate) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("expirationDate", expirationDate);

        ExpirationDateDialogFragment expirationDateDialogFragment = new ExpirationDateDialogFragment();
        expirationDateDialogFragment.setArguments(bundle);
        expirationDateDialogFragment.setTargetFragment(parentFragment, requestCode);
        expirationDateDialogFragment.show(parentFragment.getFragmentManager(), "expirationDialog");
    }

    private DatePicker datePicker;
    /**
     * Set at init and on each picker change, so it matches the shown date; it is what gets saved
     * and returned.
     */
    private DateTime selectedDate;

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = inflater.inflate(R.layout.security_options_set_expiration, null);
        builder.setView(view);
        builder.setTitle(R.string.security_option_set_expiration_title);

        datePicker = (DatePicker) view.findViewById(R.id.expiration_date_picker);

        // After recreation the saved selection wins over the arguments, so a date picked before
        // rotation is not reset to the starting one.
        if (savedInstanceState == null) {
            initDatePicker((DateTime) getArguments().getSerializable("expirationDate"));
        } else {
            initDatePicker((DateTime) savedInstanceState.getSerializable("expirationDate"));
        }

        builder.setPositiveButton(getString(R.string.security_options_set_expiration_button_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(selectedDate);
                // dismiss, unlike cancel, does not run onCancel, so the target does not also
                // receive RESULT_CANCELED.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.security_options_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(null);
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("expirationDate", selectedDate);
    }

    /**
     * Initialize custom date picker view.
     */
    private void initDatePicker(DateTime dateTime) {
        if (dateTime == null) {
            dateTime = new DateTime();
        }

        // DatePicker months are zero-based
        int month = dateTime.getMonthOfYear() - 1;

        int year = dateTime.getYear();
        int day = dateTime.getDayOfMonth();

        selectedDate = dateTime;
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // The picker's zero-based month is shifted back, so March arrives as 2 and is
                // stored as 3; withDate keeps the current time of day and default zone of new
                // DateTime().
                selectedDate = new DateTime().withDate(year, monthOfYear + 1, dayOfMonth);
            }
        });
    }

    private void sendResult(DateTime expirationDate) {
        Intent intent = new Intent();
        intent.putExtra("expirationDate", expirationDate);
        // Relies on the target set in showExpirationDialog; RESULT_OK covers both setting and
        // removing, with a null extra meaning remove.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        super.onCancel(dialogInterface);
    }

}
