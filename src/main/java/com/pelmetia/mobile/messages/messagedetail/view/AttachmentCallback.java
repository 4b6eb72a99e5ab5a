/*
 * The one callback for both attachment actions, each given the attachment's view info.
 */
package com.pelmetia.mobile.messages.messagedetail.view;

import com.melletix.k9.mailstore.AttachmentViewInfo;

/**
 * Receives the view and save requests of the attachment rows and of the web view's image menu.
 */
public interface AttachmentCallback {
    void onViewAttachment(AttachmentViewInfo attachment);

    void onSaveAttachment(AttachmentViewInfo attachment);
}
