/*
 * Shows an indeterminate ProgressDialog titled with the attachment name. newInstance stores the
 * size and title in the fragment arguments rather than in fields, so they survive when the system
 * recreates the fragment. onCreateDialog reads them back from there and adds a formatted size only
 * when it is known.
 */
package com.pelmetia.mobile.attachment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelmetia.mobile.messages.messagedetail.attachment.AttachmentSizeFormatter;

/**
 * Indeterminate progress shown while an attachment is fetched; names the attachment's size.
 */
public class AttachmentDownloadDialogFragment extends DialogFragment {

    private static final String ARG_SIZE = "size";
    private static final String ARG_TITLE = "title";

    public static AttachmentDownloadDialogFragment newInstance(long size, String title) {
        AttachmentDownloadDialogFragment fragment = new AttachmentDownloadDialogFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_SIZE, size);
        args.putString(ARG_TITLE, title);
        // Arguments have to be set before the fragment is added, which is why they are attached
        // here at creation.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        long size = args.getLong(ARG_SIZE);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(args.getString(ARG_TITLE));
        dialog.setIndeterminate(true);
        // A negative size means it is unknown.
        if (size >= 0) {
            // Only negative sizes are skipped, so a size of 0 is still formatted and shown.
            dialog.setMessage(AttachmentSizeFormatter.getInstance(getActivity()).format(size));
        }
        return dialog;
    }
}
