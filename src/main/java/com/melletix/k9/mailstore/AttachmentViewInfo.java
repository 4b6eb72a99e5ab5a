/*
 * An immutable record of one attachment for display: its type, name, size and content URI, whether
 * it is shown inline, and the Part it came from.
 */
package com.melletix.k9.mailstore;

import android.net.Uri;

import com.melletix.k9.mail.Part;

/**
 * An attachment as the message view shows it.
 */
public class AttachmentViewInfo {
    /** Size when it is not known. */
    public static final long UNKNOWN_SIZE = -1;

    public final String mimeType;
    public final String displayName;
    /**
     * Byte count, or UNKNOWN_SIZE (-1) when the size is not known; check for that value before
     * doing arithmetic on it.
     */
    public final long size;
    /** content: URI the attachment's bytes are read from. */
    public final Uri uri;
    /** Shown inside the message text (referenced by its content id) rather than listed. */
    public final boolean inlineAttachment;
    public final Part part;

    public AttachmentViewInfo(String mimeType, String displayName, long size, Uri uri, boolean inlineAttachment,
            Part part) {
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.size = size;
        this.uri = uri;
        this.inlineAttachment = inlineAttachment;
        this.part = part;
    }
}
