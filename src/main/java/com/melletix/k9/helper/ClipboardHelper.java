/*
 * Static factory plus one method that puts a labeled plain-text clip on the system clipboard
 * through ClipboardManager.
 */
package com.melletix.k9.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardHelper {
    private final Context context;

    public static ClipboardHelper getInstance(Context context) {
        // Each call builds a new helper bound to the application context, so no Activity is held.
        return new ClipboardHelper(context.getApplicationContext());
    }

    private ClipboardHelper(Context context) {
        this.context = context;
    }

    public void setText(String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When there is no clipboard service, the call does nothing and reports no error.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }
}
