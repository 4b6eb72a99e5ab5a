/*
 * A LinearLayout that looks up its child views by id once inflation finishes, so every method that
 * touches a child view needs onFinishInflate() to have run first. The header setters fill the text
 * fields. setMessage() shows the progress view, passes the view info and the stored callbacks to
 * MessageContainerView, and hides the progress once the container reports the content loaded.
 * clear(), showError() and the attachment state methods act on the error line or forward to the
 * container.
 */
package com.pelmetia.mobile.messages.messagedetail.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageViewInfo;
import com.melletix.pelmetia.k9.R;

import java.util.Date;

/**
 * The message screen below the security banner: subject, sender, recipients and date, a flag
 * toggle, a loading indicator, an error line and the body with its attachments.
 */
public class MessageTopView extends LinearLayout {

    private TextView subjectView;
    private TextView fromView;
    private TextView toView;
    private TextView dateView;
    private CompoundButton flagToggle;
    private View progressView;
    private TextView errorView;
    private MessageContainerView containerView;

    /**
     * Both callbacks are read only when setMessage() runs, so setting them afterwards affects the
     * next message, not the one already shown.
     */
    private AttachmentCallback attachmentCallback;
    private SecureMessageCallback secureMessageCallback;

    public MessageTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        subjectView = (TextView) findViewById(R.id.message_subject);
        fromView = (TextView) findViewById(R.id.message_from);
        toView = (TextView) findViewById(R.id.message_to);
        dateView = (TextView) findViewById(R.id.message_date);
        flagToggle = (CompoundButton) findViewById(R.id.message_flag);
        progressView = findViewById(R.id.message_progress);
        errorView = (TextView) findViewById(R.id.message_error);
        containerView = (MessageContainerView) findViewById(R.id.message_container);
    }

    public void setAttachmentCallback(AttachmentCallback callback) {
        this.attachmentCallback = callback;
    }

    public void setSecureMessageCallback(SecureMessageCallback callback) {
        this.secureMessageCallback = callback;
    }

    public void setOnToggleFlagClickListener(OnClickListener listener) {
        // flagToggle is null before onFinishInflate(), so this must be called after inflation.
        flagToggle.setOnClickListener(listener);
    }

    public void showLoading() {
        progressView.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        progressView.setVisibility(GONE);
    }

    /**
     * Empties the body, the attachments and the error line; the header fields stay.
     */
    public void clear() {
        errorView.setVisibility(GONE);
        containerView.resetContent();
    }

    public void showError(String text) {
        errorView.setText(text);
        errorView.setVisibility(VISIBLE);
    }

    /**
     * Script and the page bridge are only turned on for secure messages.
     */
    public void setMessage(Account account, MessageViewInfo messageViewInfo, boolean isSecure) {
        // A leftover error line is hidden before the new body loads, and the progress view stays
        // up until the container calls back.
        errorView.setVisibility(GONE);
        showLoading();
        // Connectivity is checked once, when this call runs, and is not tracked afterwards.
        containerView.loadMessage(messageViewInfo, new MessageContainerView.ContentLoadedListener() {
            @Override
            public void onContentLoaded() {
                hideLoading();
            }
        }, Utility.hasConnectivity(getContext()), false, attachmentCallback, isSecure, secureMessageCallback);
    }

    public void setHeaders(LocalMessage message, Account account) {
        fromView.setText(Address.toString(message.getFrom()));
        toView.setText(Address.toString(message.getRecipients(Message.RecipientType.TO)));

        Date sentDate = message.getSentDate();
        // A message with no sent date shows an empty date; otherwise the date, time and year are
        // always shown, e.g. even for a message from the current year.
        dateView.setText(sentDate == null ? "" : DateUtils.formatDateTime(getContext(), sentDate.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));

        // The toggle mirrors the stored FLAGGED flag; clicks go to the listener set through
        // setOnToggleFlagClickListener().
        flagToggle.setChecked(message.isSet(Flag.FLAGGED));
    }

    public void setSubject(String subject) {
        subjectView.setText(subject);
    }

    /**
     * Shows a decrypted embedded message in its place in the page.
     */
    public void showEmbeddedMessage(int messageNumber, String html) {
        containerView.showEmbeddedMessage(messageNumber, html);
    }

    /**
     * These three methods address an attachment by name and forward it to the container unchanged.
     */
    public void setAttachmentDefault(String attachmentName) {
        containerView.setAttachmentDefault(attachmentName);
    }

    public void setAttachmentError(String attachmentName, String errorMessage, boolean allowRetry) {
        containerView.setAttachmentError(attachmentName, errorMessage, allowRetry);
    }

    public void setAttachmentDecrypting(String attachmentName) {
        containerView.setAttachmentDecrypting(attachmentName);
    }
}
