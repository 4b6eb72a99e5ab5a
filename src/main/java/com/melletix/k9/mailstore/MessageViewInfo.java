/*
 * Immutable value object holding everything one message view needs. The extractor builds it with
 * full content, or createWithErrorState builds it with only the message and the incomplete flag.
 * All fields are public and final, so readers access them directly and nothing changes after
 * construction.
 */
package com.melletix.k9.mailstore;

import java.util.Collections;
import java.util.List;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;

/**
 * What the message view shows of a message: its HTML, attachments and subject.
 */
public class MessageViewInfo {
    public final Message message;
    /** True when the content is not (completely) downloaded; the view shows nothing then. */
    public final boolean isMessageIncomplete;
    public final Part rootPart;
    public final String subject;
    /** The body as HTML; null when there is none. */
    public final String text;
    public final AttachmentResolver attachmentResolver;
    /** Extra text shown below the body (e.g. a part that could not be displayed); may be null. */
    public final String extraText;
    public final List<AttachmentViewInfo> attachments;
    /** Attachments the user cannot open yet; the app fills them for protected content. */
    public final List<AttachmentViewInfo> lockedAttachments;

    /**
     * Stores every argument as given, with no copying or null checks, so a caller that passes a
     * mutable list keeps a live reference to what the view reads.
     */
    public MessageViewInfo(Message message, boolean isMessageIncomplete, Part rootPart, String subject, String text,
            AttachmentResolver attachmentResolver, String extraText, List<AttachmentViewInfo> attachments,
            List<AttachmentViewInfo> lockedAttachments) {
        this.message = message;
        this.isMessageIncomplete = isMessageIncomplete;
        this.rootPart = rootPart;
        this.subject = subject;
        this.text = text;
        this.attachmentResolver = attachmentResolver;
        this.extraText = extraText;
        this.attachments = attachments;
        this.lockedAttachments = lockedAttachments;
    }

    /**
     * Leaves root part, subject, text, resolver and extra text null but uses empty lists, so
     * consumers must null-check text and subject yet can iterate both lists freely.
     */
    public static MessageViewInfo createWithErrorState(Message message, boolean isMessageIncomplete) {
        return new MessageViewInfo(message, isMessageIncomplete, null, null, null, null, null,
                Collections.<AttachmentViewInfo>emptyList(), Collections.<AttachmentViewInfo>emptyList());
    }
}
