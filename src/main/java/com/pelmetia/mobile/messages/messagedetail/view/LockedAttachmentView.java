/*
 * Shows a locked placeholder for an attachment. When its locked button is tapped, it inflates an
 * AttachmentView from a ViewStub, gives it the stored attachment and callback, and switches the
 * animator to its second child. setAttachment and setCallback must be called before that tap,
 * because their values are copied into the inflated view only once.
 */
package com.pelmetia.mobile.messages.messagedetail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;

import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.common.view.ToolableViewAnimator;

public class LockedAttachmentView extends ToolableViewAnimator implements View.OnClickListener {

    private AttachmentViewInfo attachment;
    private AttachmentCallback callback;
    private ViewStub attachmentStub;

    public LockedAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public LockedAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockedAttachmentView(Context context) {
        super(context);
    }

    /**
     * In edit mode the listener is not attached and the stub is not looked up, so attachmentStub
     * stays null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if(!isInEditMode())
        {
            findViewById(R.id.locked_button).setOnClickListener(this);
            attachmentStub = (ViewStub) findViewById(R.id.attachment_stub);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.locked_button)
        {
            showUnlockedAttachment();
        }
    }

    /**
     * Throws in two cases: a view built in edit mode, or a call made after the stub has already
     * been used.
     */
    private void showUnlockedAttachment() {
        if(attachmentStub == null)
        {
            throw new IllegalStateException("Cannot display unlocked attachment!");
        }

        AttachmentView attachmentView = (AttachmentView) attachmentStub.inflate();
        attachmentView.setAttachment(attachment);
        attachmentView.setCallback(callback);

        // A ViewStub replaces itself in its parent when inflated and cannot inflate again, so the
        // reference is dropped to mark it as used.
        attachmentStub = null;
        // Index 1 selects the animator's second child, which replaces the locked placeholder on
        // screen.
        setDisplayedChild(1);
    }

    public void setAttachment(AttachmentViewInfo attachment) {
        this.attachment = attachment;
    }

    public void setCallback(AttachmentCallback callback) {
        this.callback = callback;
    }
}
