/*
 * Opens or saves one attachment for the message screen. view() sends an ACTION_VIEW intent for the
 * attachment's content URI and tells the fragment once an app accepted it. saveTo() shows the
 * fragment's progress, copies the bytes through the ContentResolver in copyTo() on a background
 * thread named "AttachmentSave", then posts the outcome to the UI thread, where success reports
 * the download and failure shows a toast. The application context is taken once in the
 * constructor, and the toasts and the resolver use it.
 */
package com.pelmetia.mobile.messages.messagedetail.attachment;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.messages.messagedetail.ui.MessageViewFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Opens a plain attachment in another app or copies it to a document the user picked. The copy
 * runs off the main thread while the fragment shows its progress dialog.
 */
public class AttachmentHandler {

    private final MessageViewFragment fragment;
    private final AttachmentViewInfo attachment;
    private final Context context;

    public AttachmentHandler(MessagingController messagingController, MessageViewFragment fragment,
            AttachmentViewInfo attachment) {
        this.fragment = fragment;
        this.attachment = attachment;
        // fragment.getContext() must not be null here, so the handler has to be built while the
        // fragment is attached.
        this.context = fragment.getContext().getApplicationContext();
    }

    /**
     * Hands the attachment's content URI to an app that can display its type, with read access.
     */
    public void view() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(attachment.uri, attachment.mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            fragment.startActivity(intent);
            // Reached only when startActivity did not throw, so a preview is reported only after
            // some app accepted the intent.
            fragment.onAttachmentPreviewed(attachment);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns at once; the outcome arrives later through the fragment, and the progress dialog is
     * shown before the worker thread starts.
     */
    public void saveTo(final Uri documentUri) {
        fragment.showAttachmentProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = copyTo(documentUri);

                fragment.hideAttachmentProgress();
                // The fragment callback and the Toast run inside this posted Runnable rather than
                // on the worker thread.
                fragment.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            fragment.onAttachmentDownloaded(attachment);
                        } else {
                            Toast.makeText(context, R.string.attachment_save_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }, "AttachmentSave").start();
    }

    private boolean copyTo(Uri documentUri) {
        ContentResolver contentResolver = context.getContentResolver();
        // Try-with-resources closes both streams even when a read or write throws; a null stream
        // from the resolver counts as failure without an exception.
        try (InputStream in = contentResolver.openInputStream(attachment.uri);
             OutputStream out = contentResolver.openOutputStream(documentUri)) {
            if (in == null || out == null) {
                return false;
            }
            // Each pass writes exactly count bytes, because read may fill the buffer only partly;
            // e.g. a 20000-byte attachment read in full chunks is written as 8192, 8192 and 3616
            // bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Error saving attachment to %s", documentUri);
            return false;
        }
    }
}
