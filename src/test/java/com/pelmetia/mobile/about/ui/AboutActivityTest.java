/*
 * A Robolectric test that saves an account, builds the inbox, finds the About item in its options
 * menu by title and checks the Intent that the item starts. It then builds AboutActivity from that
 * Intent, reads the HTML last loaded into its WebView, and asks the WebView's client about two
 * links. The support link must be taken over and handed to the system as an https VIEW Intent. The
 * licences link must load inside the WebView and point to a file that exists in the app's assets.
 */
package com.pelmetia.mobile.about.ui;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.messages.messagelist.ui.MessageListActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutOpensFromTheInboxMenuAndHandsOutsideLinksOnButShowsTheBundledLicences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = Preferences.getPreferences(app).newAccount();
        account.setEmail("jane@localhost");
        Preferences.getPreferences(app).saveAccount(account);

        MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        Menu menu = new RoboMenu(inbox);
        inbox.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem about = null;
        // Scans every item and keeps the last one whose title equals the About text; if none
        // matches, about stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.about_action).contentEquals(menu.getItem(i).getTitle())) {
                about = menu.getItem(i);
            }
        }
        inbox.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, about);
        // The shadow application records the Intents that get started; this takes the one the
        // About item fired.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The page comes through loadDataWithBaseURL, so data holds the HTML text and baseUrl is
        // what relative links resolve against.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        Document html = Jsoup.parse(page.data);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        String support = link(html, page.baseUrl, app.getString(R.string.support));
        // true means the client handles the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(support)));
        Intent handedOn = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals(support, handedOn.getDataString());
        assertEquals("https", handedOn.getData().getScheme());

        Uri licences = Uri.parse(link(html, page.baseUrl, app.getString(R.string.open_source_licenses)));
        // false leaves the licences page to the WebView, and the next check proves that no Intent
        // was started for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(licences.toString())));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(app.getAssets().open(licences.getPath().substring("/android_asset/".length())));
    }

    /** The address the page's link with this text leads to, as the WebView resolves it. */
    private static String link(Document html, String baseUrl, String text) {
        // Selects anchors whose own text contains the given text; when several match, attr returns
        // the href of the first one that has it.
        String href = html.select("a:containsOwn(" + text + ")").attr("href");
        // An absolute href comes back unchanged, and a relative one is joined to the base URL's
        // directory.
        return URI.create(baseUrl).resolve(href).toString();
    }

    /**
     * Only the URL varies between calls; the other answers describe a GET from a user tap in the
     * main frame, with no headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
