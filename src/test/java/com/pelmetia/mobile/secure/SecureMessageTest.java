package com.pelmetia.mobile.secure;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;
import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageReference;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.messages.compose.MessageComposer;
import com.pelmetia.mobile.messages.messagelist.ui.MessageListActivity;
import com.pelmetia.mobile.setup.MailServers;
import com.pelmetia.mobile.splashscreen.SplashScreenActivity;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.pelmetia.mobile.setup.MailServers.waitUntil;
import static com.pelmetia.mobile.setup.MailServers.idle;
import static com.pelmetia.mobile.setup.MailServers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Secure messages from jane to bob, against GreenMail and the backend stand-in: sending,
 * reading, attachments, reader links, revoking, and what the recipient then gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureMessageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailServers servers;
    private Application app;
    private Account jane;

    @Before
    public void setUp() throws Exception {
        servers = new MailServers(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        host.AppHost.registerServices(app);
        Robolectric.buildActivity(SplashScreenActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The splash screen starts an activity; taking its intent here keeps a test's first
        // nextStarted from receiving it.
        nextStarted();
        jane = servers.account("jane@localhost");
        // The Sent folder is named so that sendSecure can wait for the sent copy on the server.
        jane.setSentFolder("Sent");
        Preferences.getPreferences(app).saveAccount(jane);
        servers.activate(jane);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void aSecureMessageReachesTheRecipientWithoutClearTextAndOpensWithItsAttachment() throws Exception {
        File menu = folder.newFile("menu.txt");
        Files.write(menu.toPath(), "Soup.".getBytes(StandardCharsets.UTF_8));
        // The sender is also a recipient, so a copy lands in the sender's own INBOX to be opened
        // below.
        sendSecure("bob@localhost, jane@localhost", "Secret plan", "The plan is secret.", menu);

        // The recipient's inbox holds only this message, so get(0) is the one just sent.
        String received = html(servers.inbox("bob@localhost").get(0));
        assertTrue(received.contains("START PROTECTED MESSAGE"));
        // Neither the body nor the attachment's content appears in the mail as delivered.
        assertFalse(received.contains("The plan is secret.") || received.contains("Soup."));
        // The user's settings allow indexing and name a search key: blind-search tokens go along.
        assertTrue(received.contains("START PELMETIA SEARCH TOKENS"));
        // The template the settings named is the one used: its campaign and template ids.
        assertTrue(readerLink(received).contains("c=local-backend&t=invitation-2"));

        // Opened from the sender's INBOX copy, which the message screen decrypts into the web
        // view.
        Activity message = open(jane, "INBOX", withSubject(servers.messages("INBOX"), "Secret plan"));
        waitUntil(() -> page(message).contains("The plan is secret."));
        Object bridge = shadowOf(webView(message)).getJavascriptInterface("jsBridge");
        String attachmentLink = Jsoup.parse(page(message)).select(".pelmetia-attachment-link").attr("href");
        // The page's attachment link goes to the bridge method, found by reflection, as the page's
        // script would pass it; the call returns true and starts the intent that nextStarted takes
        // below.
        assertEquals(true, bridge.getClass().getMethod("onSecureAttachmentClicked", String.class).invoke(bridge, attachmentLink));
        // The page asking for an embedded message that was never decrypted gets empty text.
        assertEquals("", bridge.getClass().getMethod("getSecureMessage", String.class).invoke(bridge, "7"));
        Intent opened = nextStarted();
        // The started intent's data URI gives back the attachment's decrypted bytes through the
        // content resolver.
        try (InputStream in = app.getContentResolver().openInputStream(opened.getData())) {
            assertEquals("Soup.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aReaderLinkOpensItsMessageAndOneForAMessageNotHereSaysNotFound() throws Exception {
        sendSecure("bob@localhost", "Secret plan", "The plan is secret.", null);
        String link = readerLink(html(servers.inbox("bob@localhost").get(0)));

        // A reader link goes through the splash screen, which starts the message screen when the
        // message is held here.
        openLink(link);
        Intent message = nextStarted();
        assertEquals(MessageListActivity.class.getName(), message.getComponent().getClassName());

        // Clearing the local store and the server's Sent folder leaves the message nowhere on this
        // device, so the same link now ends in a dialog that still names the subject.
        DI.get(LocalStoreProvider.class).getLocalStore(jane).clear();
        servers.mail.getManagers().getImapHostManager().getFolder(servers.jane, "Sent").deleteAllMessages();
        Activity splash = openLink(link);
        waitUntil(() -> dialogText(splash).contains("Secret plan"));
    }

    @Test
    public void aRevokedMessageShowsDisabledToTheSenderAndIsRefusedToTheNotifiedRecipient() throws Exception {
        // The paid plan is granted on the backend and the settings are refreshed; revoking is
        // tried only once the permission appears.
        servers.backend.grantPaidPlan("jane@localhost");
        UserSettingsManager.getInstance().refreshFromAccount(jane);
        waitUntil(() -> UserSettingsManager.getInstance().getPermissions().canRevokeOwnedPolicies());
        Activity sent = revokeSentMessage();
        // After revoking, the security header of the sent copy reports that access is disabled.
        waitUntil(() -> text(sent.findViewById(R.id.security_header_text)).startsWith("Access disabled"));

        // On bob's device, notified of secure messages only.
        StoredMessage secret = withSubject(servers.inbox("bob@localhost"), "Secret plan");
        Account bob = onBobsDevice();
        DI.get(PelmetiaSettingsRepository.class).setNotifySecureMessagesOnly(bob.getUuid(), true);
        // A secure message that arrives now, after the first sync, is notified.
        servers.bob.deliver(new jakarta.mail.internet.MimeMessage(secret.getMimeMessage()));
        sync(bob, "INBOX");
        // Exactly one notification: the copy is secure, and the setting lets only secure messages
        // through.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // Its reader link is refused now.
        Activity refused = openLink(readerLink(html(secret)));
        // The revoked policy makes the link end in the fetch failure dialog instead of opening the
        // message.
        waitUntil(() -> dialogText(refused).contains(app.getString(R.string.dialog_fetch_policy_failure_title)));
    }

    @Test
    public void onAnExpiredTrialRevokeAccessShowsTheUpgradeDialogAndThePolicyStaysActive() throws Exception {
        // Without the paid plan, revoking shows the trial-expired dialog.
        Activity sent = revokeSentMessage();
        waitUntil(() -> dialogText(sent).contains(app.getString(R.string.pelmetia_trial_expired)));

        StoredMessage secret = withSubject(servers.inbox("bob@localhost"), "Secret plan");
        onBobsDevice();
        // The recipient's link still opens and decrypts the message, which shows the policy was
        // not revoked.
        openLink(readerLink(html(secret)));
        Activity message = Robolectric.buildActivity(MessageListActivity.class, nextStarted()).setup().get();
        waitUntil(() -> page(message).contains("The plan is secret."));
    }

    /** Sends a secure message to bob and taps Security options -> Revoke access on the sent copy. */
    private Activity revokeSentMessage() throws Exception {
        sendSecure("bob@localhost", "Secret plan", "The plan is secret.", null);
        // The only message in Sent is the copy just sent.
        Activity sent = open(jane, "Sent", servers.messages("Sent").get(0));
        waitUntil(() -> page(sent).contains("The plan is secret."));
        // The header text is handed to click, which taps its nearest clickable holder; idle then
        // lets the options dialog show.
        click(sent.findViewById(R.id.security_header_text));
        idle();
        // Taps the revoke option, found by its label inside the latest dialog.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.security_option_revoke_label)));
        return sent;
    }

    /** Bob's device: jane's account gone, his own set up, activated and synced. */
    private Account onBobsDevice() throws Exception {
        // Deleting the sender's account first leaves the recipient's as the only account, as on a
        // separate device.
        MessagingController.getInstance(app).deleteAccount(jane);
        Account bob = servers.account("bob@localhost", "bob@localhost");
        bob.setName("Bob");
        Preferences.getPreferences(app).saveAccount(bob);
        servers.activate(bob);
        return bob;
    }

    private void sendSecure(String to, String subject, String body, File attachment) throws Exception {
        MessageComposer.compose(Robolectric.buildActivity(Activity.class).setup().get(), jane);
        Activity composer = Robolectric.buildActivity(MessageComposer.class, nextStarted()).setup().get();
        // Secure mode is turned on before the fields are filled.
        composer.findViewById(R.id.compose_secure).performClick();
        ((EditText) composer.findViewById(R.id.compose_to)).setText(to);
        ((EditText) composer.findViewById(R.id.compose_subject)).setText(subject);
        ((EditText) composer.findViewById(R.id.compose_body)).setText(body);
        if (attachment != null) {
            shadowOf(composer).clickMenuItem(R.id.compose_attach);
            // The attach menu starts a picker; its intent is taken and answered with the file's
            // URI.
            shadowOf(composer).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(attachment)));
        }
        shadowOf(composer).clickMenuItem(R.id.compose_send);
        // Waits for exactly one message in the recipient's inbox and one in Sent, so this holds
        // only for the first message sent in a test.
        waitUntil(() -> servers.inbox("bob@localhost").size() == 1 && servers.messages("Sent").size() == 1);
        // Syncs the sender's INBOX, so that a copy sent to the sender is also held locally.
        sync(jane, "INBOX");
    }

    /** The message screen of a message that the server holds in the account's folder, once synced. */
    private Activity open(Account account, String folder, StoredMessage stored) throws Exception {
        // The folder is synced first so the message screen finds the local copy; the reference
        // uses the server's UID as the message id.
        sync(account, folder);
        MessageReference reference = new MessageReference(account.getUuid(), folder, Long.toString(stored.getUid()), null);
        Intent intent = MessageListActivity.createMessageIntent(app, reference);
        return Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    }

    private Activity openLink(String link) {
        // A view intent kept within the app's package and handed straight to the splash screen, as
        // if the link had been opened on the device.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, view).setup().get();
    }

    /**
     * synchronizeMailbox returns before the sync ends. The listener's finish call releases the
     * latch, and 30 seconds without it fails the test.
     */
    private void sync(Account account, String folder) throws Exception {
        CountDownLatch synced = new CountDownLatch(1);
        MessagingController.getInstance(app).synchronizeMailbox(account, folder, new MessagingListener() {
            @Override
            public void synchronizeMailboxFinished(Account account, String folder, int total, int newMessages) {
                synced.countDown();
            }
        }, null);
        assertTrue(synced.await(30, TimeUnit.SECONDS));
    }

    private static StoredMessage withSubject(java.util.List<StoredMessage> messages, String subject) throws Exception {
        for (StoredMessage stored : messages) {
            if (subject.equals(stored.getMimeMessage().getSubject())) {
                return stored;
            }
        }
        // Fails the test, naming the subject, when no message has it.
        throw new AssertionError("No message " + subject);
    }

    private static String html(StoredMessage stored) throws Exception {
        // The top-level content as a string; the marker, token and link checks all search this
        // text.
        return String.valueOf(stored.getMimeMessage().getContent());
    }

    private static String readerLink(String html) {
        // The href of the first link whose href contains /start/; Jsoup gives an empty string when
        // there is no such link.
        return Jsoup.parse(html).select("a[href*=/start/]").attr("href");
    }

    private static WebView webView(Activity activity) {
        // A null text makes find return the first web view in the tree.
        return (WebView) find(activity.getWindow().getDecorView(), null);
    }

    private static String page(Activity activity) {
        WebView webView = webView(activity);
        ShadowWebView.LoadDataWithBaseURL loaded = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
        // Empty until the web view has loaded a page, so polling on it waits for the load.
        return loaded == null || loaded.data == null ? "" : loaded.data;
    }

    private static String dialogText(Activity activity) {
        StringBuilder text = new StringBuilder();
        // Joins the texts of every dialog shown so far, not only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            text.append(texts(dialog.getWindow().getDecorView()));
        }
        return text.toString();
    }

    /** The shown view with the text, or for null the web view. */
    private static View find(View view, String text) {
        // A null text matches any WebView; otherwise a TextView matches only on its exact text.
        // The search is depth-first and stops at the first match.
        if (text == null ? view instanceof WebView : view instanceof TextView && text.equals(text(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A touch: the nearest clickable view holding this one. */
    private static void click(View view) {
        // Climbs the parents until it finds a clickable view and clicks that one; if none is
        // clickable, nothing happens.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        // Polls until the started-activity queue yields an intent. The one-element array carries
        // it out of the lambda, which cannot assign a local variable.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
