/*
 * configure() fixes the settings, blocks network loads and installs MessageWebViewClient.
 * displayContent() stores the attachment resolver and page callback that the client reads, then
 * loads the HTML with an about:blank base. The client answers cid: requests by looking up the
 * content id through the resolver and streaming the part from the ContentResolver. It lets about:
 * and javascript: navigations proceed inside the view and sends every other navigation to an
 * outside ACTION_VIEW activity.
 */
package com.pelmetia.mobile.messages.messagedetail.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melletix.k9.mailstore.AttachmentResolver;
import com.melletix.pelmetia.k9.R;

import java.io.InputStream;

/**
 * Web view for message bodies. Inline parts referenced as "cid:" are served from the message's
 * attachments; any other link is handed to an outside app.
 */
public class MessageWebView extends WebView {

    public interface PageLoadedCallback {
        void onPageLoaded();
    }

    /**
     * Both fields are replaced by each displayContent() and read by the client at request time.
     */
    private AttachmentResolver attachmentResolver;
    private PageLoadedCallback pageLoadedCallback;

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Read-only settings for mail content: no script (until a secure message turns it on), no
     * file access, zoom allowed, and remote content blocked.
     */
    public void configure() {
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setLongClickable(true);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportMultipleWindows(false);

        // Applied here, so a page loaded right after configure() fetches nothing remote;
        // blockNetworkData(false) lifts the block.
        blockNetworkData(true);

        setWebViewClient(new MessageWebViewClient());
    }

    /**
     * While blocked, neither images nor any other remote resource is fetched.
     */
    public void blockNetworkData(boolean shouldBlockNetworkData) {
        WebSettings webSettings = getSettings();
        webSettings.setBlockNetworkImage(shouldBlockNetworkData);
        webSettings.setBlockNetworkLoads(shouldBlockNetworkData);
    }

    public void displayContent(String htmlText, AttachmentResolver attachmentResolver,
            PageLoadedCallback pageLoadedCallback) {
        this.attachmentResolver = attachmentResolver;
        this.pageLoadedCallback = pageLoadedCallback;

        // The HTML is passed as a UTF-8 string with no history URL.
        loadDataWithBaseURL("about:blank", htmlText, "text/html", "utf-8", null);
    }

    private class MessageWebViewClient extends WebViewClient {
        /**
         * Guards against onPageFinished firing more than once for one page; onPageStarted resets
         * it for the next load.
         */
        private boolean loaded;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loaded = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reported once per displayContent call.
            if (!loaded && pageLoadedCallback != null) {
                loaded = true;
                pageLoadedCallback.onPageLoaded();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning null lets the web view handle every non-cid request itself, under the
            // network block set in configure().
            if (!"cid".equals(uri.getScheme())) {
                return null;
            }

            AttachmentResolver resolver = attachmentResolver;
            Uri contentUri = resolver != null
                    ? resolver.getAttachmentUriForContentId(uri.getSchemeSpecificPart()) : null;
            if (contentUri == null) {
                // An unknown id or a missing resolver gets an empty text response rather than
                // letting the request go further.
                return new WebResourceResponse("text/plain", "utf-8", null);
            }

            try {
                InputStream stream = getContext().getContentResolver().openInputStream(contentUri);
                // The MIME type comes from the provider and the charset is left null; any
                // exception while opening gives the same empty response.
                String mimeType = getContext().getContentResolver().getType(contentUri);
                return new WebResourceResponse(mimeType, null, stream);
            } catch (Exception e) {
                return new WebResourceResponse("text/plain", "utf-8", null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning false lets the web view load these two schemes itself.
            if ("about".equals(uri.getScheme()) || "javascript".equals(uri.getScheme())) {
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the start succeed even when the view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
            }
            // True in both branches, so the web view never navigates to the link itself, even when
            // no app could open it.
            return true;
        }
    }
}
