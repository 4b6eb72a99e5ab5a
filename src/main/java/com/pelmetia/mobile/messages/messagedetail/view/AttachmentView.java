/*
 * Shows one attachment row: the attachment's name, its formatted size, a thumbnail that Glide
 * loads from the attachment URI, and view and download buttons that hand the attachment to an
 * AttachmentCallback. The layout must already be inflated when setAttachment runs, because
 * populateViews looks up child views by id right away. setCallback has to be called before a
 * button is tapped, since the click handlers call the callback directly.
 */
package com.pelmetia.mobile.messages.messagedetail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.messages.messagedetail.attachment.AttachmentSizeFormatter;

public class AttachmentView extends FrameLayout implements View.OnClickListener
{
    /**
     * The attachment shown in this row; it is passed back unchanged to the callback on either
     * button tap.
     */
    private AttachmentViewInfo attachment;
    private AttachmentCallback callback;
    private Button downloadButton;
    private Button viewButton;

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentView(Context context) {
        super(context);
    }

    public AttachmentViewInfo getAttachment() {
        return attachment;
    }

    /**
     * Fills the child views at once, so the view's children must already exist when this is
     * called.
     */
    public void setAttachment(final AttachmentViewInfo attachment) {
        this.attachment = attachment;
        populateViews();
    }

    private void populateViews()
    {
        viewButton = (Button) findViewById(R.id.view);
        downloadButton = (Button) findViewById(R.id.download);

        // hide buttons for attachments above 128 MiB
        if (this.attachment.size > 1024 * 1024 * 128)
        {
            // The limit is 134,217,728 bytes, and the test is strict, so a size of exactly that
            // keeps both buttons; a size of -1 never hides them.
            viewButton.setVisibility(GONE);
            downloadButton.setVisibility(GONE);
        }

        // Listeners are attached even to hidden buttons; a GONE view receives no taps, so this is
        // harmless.
        viewButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        TextView attachmentName = (TextView) findViewById(R.id.attachment_name);
        attachmentName.setText(attachment.displayName);
        setAttachmentSize(attachment.size);
        loadIcon();
    }

    /**
     * A size of -1 leaves the info text empty; every other value, including 0, is formatted by
     * AttachmentSizeFormatter.
     */
    private void setAttachmentSize(long size) {
        TextView attachmentInfo = (TextView) findViewById(R.id.attachment_info);
        if (size == -1) {
            attachmentInfo.setText("");
        } else {
            attachmentInfo.setText(AttachmentSizeFormatter.getInstance(getContext()).format(size));
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; any id other than view or download is ignored.
        switch (view.getId()) {
            case R.id.view: {
                onViewClicked();
                break;
            }
            case R.id.download: {
                onDownloadClicked();
                break;
            }
        }
    }

    private void onViewClicked() {
        callback.onViewAttachment(attachment);
    }

    private void onDownloadClicked() {
        callback.onSaveAttachment(attachment);
    }

    public void setCallback(AttachmentCallback callback) {
        this.callback = callback;
    }

    /**
     * The placeholder shows until Glide finishes loading the URI, and centerCrop fills the icon
     * bounds.
     */
    public void loadIcon() {
        ImageView attachmentIcon = (ImageView) findViewById(R.id.attachment_icon);
        Glide.with(getContext()).load(attachment.uri)
                .placeholder(R.drawable.attached_image_placeholder)
                .centerCrop()
                .into(attachmentIcon);
    }
}
