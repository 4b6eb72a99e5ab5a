/*
 * Renders a message body in a MessageWebView and lists its attachments below it. loadMessage is
 * the entry point: it clears all state from the previous message, builds plain and locked
 * attachment rows, decides whether remote images may load, sets up or removes the JavaScript
 * bridge, and hands the HTML and an AttachmentResolver to the web view. attachmentsByUri lets the
 * long-press context menu map a cid: image back to an attachment, so viewing or saving it goes
 * through the AttachmentCallback. Later calls push attachment states and embedded messages into
 * the loaded page by calling page JavaScript functions by name. onFinishInflate must run before
 * anything else, since it looks up every child view.
 */
package com.pelmetia.mobile.messages.messagedetail.view;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.helper.ClipboardHelper;
import com.melletix.k9.helper.Contacts;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mailstore.AttachmentResolver;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.MessageViewInfo;
import com.melletix.k9.message.html.HtmlConverter;
import com.melletix.pelmetia.k9.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageContainerView extends LinearLayout implements View.OnCreateContextMenuListener {

    /**
     * The resolver for the current message. reloadContent uses it to redraw, and
     * findAttachmentByUri uses it to map content IDs; it is null after resetContent.
     */
    private AttachmentResolver contentSource;
    /**
     * Mirrors whether network data is unblocked in webView; setLoadPictures keeps the two in step.
     */
    private boolean loadPictures;
    private MessageWebView webView;
    /**
     * The HTML last passed to loadContent, reused by reloadContent when pictures are switched on.
     */
    private String content;
    private View attachmentsContainer;

    private LinearLayout attachmentList;

    /**
     * Holds rows for non-inline, unlocked attachments only; locked rows are added to the list but
     * not to this map.
     */
    private Map<AttachmentViewInfo, AttachmentView> attachmentViews = new HashMap<>();
    /**
     * Holds every attachment, whether inline, locked or plain, keyed by its URI; a later
     * attachment with the same URI overwrites the earlier entry.
     */
    private Map<Uri, AttachmentViewInfo> attachmentsByUri = new HashMap<>();
    private LayoutInflater inflater;
    /**
     * Set when the message has external images but there was no connectivity at load time, so
     * pictures stayed blocked.
     */
    private boolean picturesPending;
    private AttachmentCallback callback;
    private ClipboardHelper clipboardHelper;
    private View unsignedContainer;
    private View unsignedDivider;
    private TextView unsignedText;

    /**
     * Created anew on each loadMessage that supports secure content; showEmbeddedMessage relies on
     * it being set.
     */
    private SecureMessageBridge jsBridge;


    public MessageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();


        webView = (MessageWebView) findViewById(R.id.message_content);

        // configure is skipped in edit mode, such as in a layout preview, where web view setup
        // cannot run.
        if(!isInEditMode())
        {
            webView.configure();
        }

        webView.setOnCreateContextMenuListener(this);
        webView.setVisibility(VISIBLE);


        attachmentsContainer = findViewById(R.id.attachments_container);
        attachmentList = (LinearLayout) findViewById(R.id.attachments);

        unsignedContainer = findViewById(R.id.message_unsigned_container);
        unsignedDivider = findViewById(R.id.message_unsigned_divider);
        unsignedText = (TextView) findViewById(R.id.message_unsigned_text);

        loadPictures = false;
        Context context = getContext();
        inflater = LayoutInflater.from(context);

        clipboardHelper = ClipboardHelper.getInstance(context);
    }


    /* builds the context menu for the element long-pressed in the web view */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu);

        WebView webView = (WebView) v;
        // The hit test describes what lies under the long press; a null result adds no menu items.
        WebView.HitTestResult result = webView.getHitTestResult();

        if (result == null) {
            return;
        }

        Context context = getContext();

        // Each case builds a listener that switches on item ids 1 to 3, matching the ids passed to
        // menu.add below, so the ids must change together; any other hit type adds nothing.
        switch (result.getType()) {
            case WebView.HitTestResult.EMAIL_TYPE:
            {
                final String extra = result.getExtra();


                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                // The mailto: URI opens a compose screen; if no app handles it,
                                // startActivitySafely shows a toast instead.
                                Uri uri = Uri.parse("mailto:" + extra);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivitySafely(getContext(), intent);
                                break;
                            }
                            case 2: {
                                Contacts.getInstance(getContext()).createContact(new Address(extra));

                                break;
                            }
                            case 3: {
                                String label = getContext().getString(R.string.webview_contextmenu_email_clipboard_label);
                                clipboardHelper.setText(label, extra);
                                break;
                            }
                        }
                        return true;
                    }
                };

                menu.setHeaderTitle(extra);
                menu.add(Menu.NONE, 1, 0, context.getString(R.string.webview_contextmenu_email_send_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 2, 1, context.getString(R.string.webview_contextmenu_email_save_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 3, 2, context.getString(R.string.webview_contextmenu_email_copy_action)).setOnMenuItemClickListener(listener);
                break;
            }
            case WebView.HitTestResult.PHONE_TYPE:
            {
                final String extra = result.getExtra();

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                Uri uri = Uri.parse("tel:" + extra);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivitySafely(getContext(), intent);
                                break;
                            }
                            case 2: {
                                Contacts.getInstance(getContext()).addPhoneContact(extra);
                                break;
                            }
                            case 3: {
                                String label = getContext().getString(R.string.webview_contextmenu_phone_clipboard_label);
                                clipboardHelper.setText(label, extra);
                                break;
                            }
                        }
                        return true;
                    }
                };

                menu.setHeaderTitle(extra);
                menu.add(Menu.NONE, 1, 0, context.getString(R.string.webview_contextmenu_phone_call_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 2, 1, context.getString(R.string.webview_contextmenu_phone_save_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 3, 2, context.getString(R.string.webview_contextmenu_phone_copy_action)).setOnMenuItemClickListener(listener);

                break;
            }

            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
            {
                Uri uri = Uri.parse(result.getExtra());

                if (uri == null) {
                    return;
                }

                // Only cid: URIs can match an attachment; any other image falls through to being
                // treated as an external image.
                final AttachmentViewInfo attachment = findAttachmentByUri(uri);
                final boolean isAttachment = (attachment != null);

                final Uri finalUri = uri;
                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                // Attachment images go through the callback; external images are
                                // opened by whatever app handles ACTION_VIEW for the URL.
                                if(isAttachment)
                                    callback.onViewAttachment(attachment);
                                else{
                                    Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
                                    startActivitySafely(getContext(), intent);
                                }
                                break;
                            }
                            case 2: {
                                if (isAttachment) {
                                    callback.onSaveAttachment(attachment);
                                } else {
                                    // External images are fetched by the system DownloadManager
                                    // rather than through the attachment callback.
                                    enqueueDownload(finalUri);
                                }
                                break;
                            }
                            case 3: {
                                String label = getContext().getString(R.string.webview_contextmenu_image_clipboard_label);
                                clipboardHelper.setText(label, finalUri.toString());
                                break;
                            }
                        }
                        return true;
                    }
                };

                // Attachments get a fixed title instead of their cid: URI. The copy item is added
                // only for external images, so case 3 never runs for an attachment.
                String title = isAttachment ? context.getString(R.string.webview_contextmenu_image_title) : uri.toString();
                menu.setHeaderTitle(title);
                menu.add(Menu.NONE, 1, 0, context.getString(R.string.webview_contextmenu_image_view_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 2, 1, isAttachment ? context.getString(R.string.webview_contextmenu_image_save_action) : context.getString(R.string.webview_contextmenu_image_download_action)).setOnMenuItemClickListener(listener);
                if (!isAttachment) {
                    menu.add(Menu.NONE, 3, 2, context.getString(R.string.webview_contextmenu_image_copy_action)).setOnMenuItemClickListener(listener);
                }
                break;
            }
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            {
                final String extra = result.getExtra();

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extra));
                                startActivitySafely(getContext(), intent);
                                break;
                            }
                            case 2: {
                                // Shares the link as plain text, so the receiving app gets the URL
                                // string rather than the page.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extra);
                                startActivitySafely(getContext(), intent);
                                break;
                            }
                            case 3: {
                                String label = getContext().getString(R.string.webview_contextmenu_link_clipboard_label);
                                clipboardHelper.setText(label, extra);
                                break;
                            }
                        }
                        return true;
                    }
                };

                menu.setHeaderTitle(extra);
                menu.add(Menu.NONE, 1, 0, context.getString(R.string.webview_contextmenu_link_view_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 2, 1, context.getString(R.string.webview_contextmenu_link_share_action)).setOnMenuItemClickListener(listener);
                menu.add(Menu.NONE, 3, 2, context.getString(R.string.webview_contextmenu_link_copy_action)).setOnMenuItemClickListener(listener);
                break;
            }

        }

    }

    /**
     * The request keeps its notification visible while downloading and after it completes.
     */
    private void enqueueDownload(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Worked example: cid:abc has the scheme-specific part abc. The resolver turns that into a
     * content URI, which is the key used in attachmentsByUri. contentSource must be set, which it
     * is only after loadContent.
     */
    private AttachmentViewInfo findAttachmentByUri(Uri uri) {
        if (!"cid".equals(uri.getScheme())) {
            return null;
        }

        String contentId = uri.getSchemeSpecificPart();
        Uri contentUri = contentSource.getAttachmentUriForContentId(contentId);

        return attachmentsByUri.get(contentUri);
    }

    /**
     * Only ActivityNotFoundException is caught; it becomes a long toast instead of a crash.
     */
    private void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private boolean getLoadPictures() {
        return loadPictures;
    }

    /**
     * The block flag is the inverse of enable, so enabling pictures unblocks network loads in the
     * web view.
     */
    private void setLoadPictures(boolean enable) {
        webView.blockNetworkData(!enable);
        loadPictures = enable;
    }

    /**
     * Redraws the same content with a null page callback, so the ContentLoadedListener is not
     * notified again.
     */
    public void showPictures() {
        setLoadPictures(true);
        reloadContent();
    }

    public void loadMessage(MessageViewInfo message, final ContentLoadedListener contentListener, boolean hasConnectivity, boolean hideUnsignedDivider, AttachmentCallback callback, boolean supportSecure, SecureMessageCallback secureCallback) {
        // The callback is stored before addAttachments, because the new rows copy this field when
        // they are created.
        this.callback = callback;
        // Clears the previous message's rows, maps, content and picture state, and blocks network
        // data before the new message is set up.
        resetContent();
        addAttachments(message);

        String text = message.text;

        // After resetContent, loadPictures is false, so any message with external images is
        // checked. With connectivity, network loading is enabled; without it, loading stays
        // blocked and picturesPending is set.
        if (text != null && !getLoadPictures() && Utility.hasExternalImages(text)) {
            if (hasConnectivity) {
                setLoadPictures(true);
            } else {
                picturesPending = true;
            }
        }
        // A message with no text shows a localized empty-message notice, converted to HTML.
        if (text == null) {
            text = HtmlConverter.textToHtml(getContext().getString(R.string.webview_empty_message));
        }

        MessageWebView.PageLoadedCallback pageCallback = new MessageWebView.PageLoadedCallback() {
            @Override
            public void onPageLoaded() {
                contentListener.onContentLoaded();
            }
        };

        // JavaScript is enabled only for secure content, and the bridge is exposed to the page as
        // jsBridge. Otherwise it is removed, so a bridge from an earlier message is not left
        // reachable.
        if(supportSecure)
        {
            webView.getSettings().setJavaScriptEnabled(true);
            jsBridge = new SecureMessageBridge(secureCallback);
            webView.addJavascriptInterface(jsBridge, "jsBridge");
        }
        else
        {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.removeJavascriptInterface("jsBridge");
        }

        // loadContent stores the text and resolver, so that showPictures and findAttachmentByUri
        // can use them later.
        loadContent(text, message.attachmentResolver, pageCallback);

        // The unsigned section was hidden by resetContent, so it becomes visible only when
        // extraText is non-empty.
        if(!TextUtils.isEmpty(message.extraText))
        {
            unsignedContainer.setVisibility(View.VISIBLE);
            unsignedDivider.setVisibility(hideUnsignedDivider ? View.GONE : View.VISIBLE);
            unsignedText.setText(message.extraText);
        }
    }


    public boolean getPicturesPending() {
        return picturesPending;
    }

    private void loadContent(String content, AttachmentResolver source, MessageWebView.PageLoadedCallback pageCallback) {
        this.content = content;
        this.contentSource = source;

        webView.displayContent(content, source, pageCallback);
    }

    private void reloadContent() {
        webView.displayContent(content, contentSource, null);
    }

    private void clearContent() {
        // An empty string with no resolver blanks the page.
        webView.displayContent("", null, null);
        unsignedContainer.setVisibility(GONE);
        unsignedText.setText("");
    }

    /**
     * Inline attachments are only registered in attachmentsByUri for the context menu; they get no
     * row. Null lists are skipped. The callback field must already be set, since each row is given
     * it here.
     */
    public void addAttachments(final MessageViewInfo message) {

        List<AttachmentViewInfo> attachments = message.attachments;
        if (attachments != null) {
            for (final AttachmentViewInfo attachment : attachments) {
                attachmentsByUri.put(attachment.uri, attachment);
                if (!attachment.inlineAttachment) {

                    AttachmentView attachmentView = (AttachmentView) inflater.inflate(R.layout.message_view_attachment, attachmentList, false);
                    attachmentView.setCallback(callback);
                    attachmentView.setAttachment(attachment);

                    attachmentViews.put(attachment, attachmentView);
                    attachmentList.addView(attachmentView);
                }
            }
        }

        attachments = message.lockedAttachments;
        if (attachments != null) {
            for (final AttachmentViewInfo attachment : attachments) {
                attachmentsByUri.put(attachment.uri, attachment);
                if (!attachment.inlineAttachment) {

                    // A locked row receives the attachment and callback now, but builds its real
                    // AttachmentView only when unlocked.
                    LockedAttachmentView lockedAttachmentView = (LockedAttachmentView) inflater.inflate(R.layout.message_view_attachment_locked, attachmentList, false);
                    lockedAttachmentView.setCallback(callback);
                    lockedAttachmentView.setAttachment(attachment);
                    attachmentList.addView(lockedAttachmentView);

                }
            }
        }
    }

    /**
     * Also blocks network data again, so the next message starts with remote pictures off.
     */
    public void resetContent() {
        setLoadPictures(false);
        picturesPending = false;
        attachmentList.removeAllViews();
        attachmentViews.clear();
        attachmentsByUri.clear();
        content = null;
        contentSource = null;

        clearContent();
    }



    /**
     * The content is stored in the bridge first, then the page function is called with only the
     * index, so the page reads the content back through jsBridge. This needs a prior loadMessage
     * with supportSecure set.
     */
    public void showEmbeddedMessage(int messageIndex, String messageContent) {
        jsBridge.storeSecureMessage(messageIndex, messageContent);
        webView.loadUrl("javascript:loadEmbeddedSecureMessage('" + messageIndex + "');");
    }

    /**
     * Notified when the web view finishes loading the page passed in loadMessage.
     */
    interface ContentLoadedListener {
        void onContentLoaded();
    }

    public void setAttachmentDecrypting(String attachmentName) {
        // escapeEcmaScript escapes quotes and backslashes, so the name cannot close the
        // single-quoted literal; O'Brien.pdf becomes O\'Brien.pdf.
        String encodedAttachmentName = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(attachmentName);
        webView.loadUrl("javascript:setAttachmentDecrypting('" + encodedAttachmentName + "');");
    }

    public void setAttachmentDefault(String attachmentName) {
        String encodedAttachmentName = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(attachmentName);
        webView.loadUrl("javascript:setAttachmentDefault('" + encodedAttachmentName + "');");
    }

    public void setAttachmentError(String attachmentName, String errorMessage, boolean allowRetry) {
        String encodedAttachmentName = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(attachmentName);
        String encodedErrorMessage = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(errorMessage);
        // allowRetry is written as a bare true or false literal, so it reaches the script as a
        // boolean rather than a string.
        webView.loadUrl("javascript:setAttachmentError('" + encodedAttachmentName + "', '" + encodedErrorMessage + "', " + Boolean.valueOf(allowRetry).toString() + ");");
    }
}
