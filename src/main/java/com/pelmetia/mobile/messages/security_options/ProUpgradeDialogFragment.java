/*
 * Shows an alert offering an upgrade; the positive button opens a pricing web page through an
 * ACTION_VIEW intent and then dismisses, and the negative button cancels.
 */
package com.pelmetia.mobile.messages.security_options;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melletix.pelmetia.k9.R;

public class ProUpgradeDialogFragment extends DialogFragment {


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.pelmetia_trial_expired)
        .setMessage(R.string.pelmetia_upgrade_service_desc)
        .setPositiveButton(R.string.pelmetia_pro_upgrade_now_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Uri uri = Uri.parse("https://www.vendor.example/pricing");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            dialog.dismiss();
          }
        })
        .setNegativeButton(R.string.pelmetia_pro_maybe_later_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog dialog = builder.create();

    return dialog;
  }
}
