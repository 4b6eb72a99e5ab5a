/*
 * Formats attachment byte counts through the platform Formatter and keeps only the application
 * context taken in getInstance(). Each call to getInstance() builds a new instance.
 */
package com.pelmetia.mobile.messages.messagedetail.attachment;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Human-readable attachment sizes such as "1.2 MB", in the device's locale.
 */
public class AttachmentSizeFormatter {

    private final Context context;

    private AttachmentSizeFormatter(Context context) {
        this.context = context;
    }

    public static AttachmentSizeFormatter getInstance(Context context) {
        return new AttachmentSizeFormatter(context.getApplicationContext());
    }

    public String format(long size) {
        return Formatter.formatShortFileSize(context, size);
    }
}
