/*
 * Starts the mail and backend servers that the setup tests run against, and holds the helpers
 * those tests share for waiting, reading views and clicking dialogs. The constructor resets the
 * app's singletons, starts GreenMail on free ports, creates its users and folders, writes a
 * provider list and a template into the given directory, starts the backend and publishes ports
 * and URL as system properties; stop clears those properties and shuts both servers down. account,
 * activate, deliver, messages and inbox all work on the running servers. waitUntil and idle drive
 * Robolectric's main looper while the servers answer on their own threads.
 */
package com.pelmetia.mobile.setup;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ViewFlipper;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.BackendManager;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.template.InvitationMessageStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a test runs against, as the start command does: GreenMail with jane@localhost and
 * bob@localhost (password "secret"; INBOX, Sent, Drafts, Trash) and jane@gmail.com on free ports,
 * plain and TLS, and the backend stand-in, whose provider list points the domains localhost and
 * gmail.com at the TLS ports and example.com at Google's mail exchangers, and which serves its
 * invitation template.
 */
public final class MailServers {
    /**
     * Started in the constructor; its four services are reached through getImap, getSmtp, getImaps
     * and getSmtps, which give the ports in use.
     */
    public final GreenMail mail;
    public final BackendServer backend;
    public final GreenMailUser jane;
    public final GreenMailUser bob;

    public MailServers(File files) throws Exception {
        // Runs before anything else, so no singleton from an earlier test's app survives into this
        // one.
        startNewProcess();
        // Port 0 with dynamicPort leaves the choice of port to start time, so the real port
        // numbers are always read back from the services and never from these setups.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)}));
        mail.start();
        jane = mail.setUser("jane@localhost", "jane@localhost", "secret");
        bob = mail.setUser("bob@localhost", "bob@localhost", "secret");
        mail.setUser("jane@gmail.com", "jane@gmail.com", "secret");
        // Only jane and bob get the extra folders; the third user has only the inbox GreenMail
        // gives every user.
        for (String folder : new String[] {"Sent", "Drafts", "Trash"}) {
            mail.getManagers().getImapHostManager().createMailbox(jane, folder);
            mail.getManagers().getImapHostManager().createMailbox(bob, folder);
        }
        File config = new File(files, "config");
        config.mkdirs();
        // Built after start, so the live IMAPS and SMTPS ports go into it. The domain-match values
        // are regular expressions: the Java text gmail\\\\.com becomes gmail\\.com in the JSON,
        // which parses to the pattern gmail\.com with a literal dot.
        String providers = "{\"localhost\": {\"domain-match\": [\"localhost\"], \"servers\": {"
                + "\"imap\": [{\"hostname\": \"127.0.0.1\", \"port\": " + mail.getImaps().getPort() + ", \"ssl\": true}],"
                + "\"smtp\": [{\"hostname\": \"127.0.0.1\", \"port\": " + mail.getSmtps().getPort() + ", \"ssl\": true}]}},"
                + "\"googlemail.com\": {\"domain-match\": [\"gmail\\\\.com\"], \"servers\": {"
                + "\"imap\": [{\"hostname\": \"127.0.0.1\", \"port\": " + mail.getImaps().getPort() + ", \"ssl\": true}],"
                + "\"smtp\": [{\"hostname\": \"127.0.0.1\", \"port\": " + mail.getSmtps().getPort() + ", \"ssl\": true}]}},"
                + "\"example.com\": {\"domain-match\": [\"example\\\\.com\"], \"mx\": [\"aspmx.l.google.com\"], \"servers\": {"
                + "\"imap\": [{\"hostname\": \"imap.gmail.com\", \"port\": 993, \"ssl\": true}],"
                + "\"smtp\": [{\"hostname\": \"smtp.gmail.com\", \"port\": 465, \"ssl\": true}]}}}";
        Files.write(new File(config, "providers.json").toPath(), providers.getBytes(StandardCharsets.UTF_8));
        File templates = new File(files, "templates");
        templates.mkdirs();
        // The relative path requires the tests to run from the project directory. The temporary
        // folder is fresh, so the target never exists yet, which Files.copy would refuse.
        Files.copy(new File("stubs/host/backend/files/templates/invitation.mustache").toPath(),
                new File(templates, "invitation.mustache").toPath());
        // Set before the backend is built and started, so the property is in place for the whole
        // of the backend's run.
        System.setProperty("host.smtpPort", Integer.toString(mail.getSmtp().getPort()));
        // Port 0 again; the URL actually used is read back with getUrl once the backend has
        // started.
        backend = new BackendServer(0, files);
        backend.start();
        System.setProperty("pelmetia.serverUrl", backend.getUrl());
    }

    /**
     * Each test's app stands for a new process, as on Android: the process-wide singletons would
     * otherwise keep the previous test's app and servers.
     */
    public static void startNewProcess() throws Exception {
        // Each row names a class, followed by the static fields to clear in it;
        // UserSettingsManager has three, the others only instance.
        String[][] singletons = {
                {"com.pelmetia.mobile.account.UserSettingsManager", "instance", "cachedAppIdBundle", "cachedUserSettings"},
                {"com.pelmetia.mobile.api.ServiceRegistry", "instance"},
                {"com.pelmetia.mobile.template.TemplateDownloader", "instance"},
                {"com.pelmetia.mobile.analytics.ActivationStorage", "instance"}};
        for (String[] fields : singletons) {
            for (int i = 1; i < fields.length; i++) {
                // Looked up by name; setAccessible lets the field be written even when it is not
                // public.
                java.lang.reflect.Field field = Class.forName(fields[0]).getDeclaredField(fields[i]);
                field.setAccessible(true);
                // An instance still registered on EventBus's default bus would keep receiving
                // events after being dropped here, so it is unregistered first; the null check
                // keeps empty fields out of the lookup.
                if (field.get(null) != null && de.greenrobot.event.EventBus.getDefault().isRegistered(field.get(null))) {
                    de.greenrobot.event.EventBus.getDefault().unregister(field.get(null));
                }
                field.set(null, null);
            }
        }
    }

    /** A new account with the given address that signs in to jane@localhost over the plain ports. */
    public Account account(String email) {
        // The login defaults to jane, so mail sent to a different address never lands in the inbox
        // that the app reads.
        return account(email, "jane@localhost");
    }

    /** A new account with the given address that signs in as login over the plain ports. */
    public Account account(String email, String login) {
        // newAccount only creates the account; callers save it themselves when the app has to find
        // it, as the splash test does.
        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).newAccount();
        account.setEmail(email);
        BackendManager backend = DI.get(BackendManager.class);
        // Plain ports, no TLS, PLAIN auth and the password secret: the values GreenMail was set up
        // with.
        account.setStoreUri(backend.createStoreUri(new ServerSettings("imap", "127.0.0.1",
                mail.getImap().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, login, "secret", null)));
        account.setTransportUri(backend.createTransportUri(new ServerSettings("smtp", "127.0.0.1",
                mail.getSmtp().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, login, "secret", null)));
        return account;
    }

    /**
     * Activates the saved account as the app does once its servers are checked: registration, the
     * activation mail found in its inbox, then the user's settings and template.
     */
    public void activate(Account account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A bare Activity stands in as the caller, and the check screen is built from the intent
        // that was started.
        CheckServerSettingsActivity.startActivationSetup(Robolectric.buildActivity(Activity.class).setup().get(), account);
        Intent start = shadowOf(app).getNextStartedActivity();
        ViewFlipper slides = Robolectric.buildActivity(CheckServerSettingsActivity.class, start).setup().get()
                .findViewById(R.id.activationViewAnimator);
        File template = InvitationMessageStore.getMessageFile(app);
        // Both must hold: the second slide shows that activation succeeded, and the template file
        // comes from the later settings step.
        waitUntil(() -> slides.getDisplayedChild() >= 1 && template.exists());
    }

    /** Delivers a message, given as its source lines, to jane's inbox. */
    public void deliver(String... lines) throws Exception {
        // The source lines are joined with CRLF, the line ending that MIME parsing expects.
        jane.deliver(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8))));
    }

    /** The messages in one of jane's folders on the server. */
    public List<StoredMessage> messages(String folder) throws Exception {
        return mail.getManagers().getImapHostManager().getFolder(jane, folder).getMessages();
    }

    /** The messages in the inbox of another address on the server (none while nothing reached it). */
    public List<StoredMessage> inbox(String address) throws Exception {
        GreenMailUser user = mail.getUserManager().getUserByEmail(address);
        // Looked up by address; an address with no GreenMail user yields an empty list rather than
        // an error.
        return user == null ? java.util.Collections.<StoredMessage>emptyList()
                : mail.getManagers().getImapHostManager().getInbox(user).getMessages();
    }

    public void stop() {
        System.clearProperty("pelmetia.serverUrl");
        System.clearProperty("host.smtpPort");
        // The properties are cleared first, then the backend and GreenMail are stopped.
        backend.stop();
        mail.stop();
    }

    /** Runs the main looper, its clock following real time, until the condition holds (60 s at most). */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checked once before any idling, so a condition that already holds costs no time.
        boolean met = condition.call();
        // At most 300 rounds, each sleeping 200 ms in idle: 300 × 200 ms = 60 s of real time
        // before the assert fails.
        for (int i = 0; i < 300 && !met; i++) {
            idle();
            met = condition.call();
        }
        org.junit.Assert.assertTrue(met);
    }

    public static void idle() throws InterruptedException {
        // The real sleep gives server and worker threads time to run; the looper clock then moves
        // 200 ms, so delayed main-thread tasks come due.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Whether the view, or one below it, is a shown text view with that text. */
    public static boolean shownText(android.view.View view, String text) {
        // isShown is false when this view or any parent is not visible, so a hidden branch ends
        // the search there.
        if (view == null || !view.isShown()) {
            return false;
        }
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        // The loop condition also checks the type, so for a plain View the loop runs zero times.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shownText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the view and of the views below it, a line each. */
    public static String texts(android.view.View view) {
        // Only TextViews add text, each followed by a newline; containers add only their
        // children's texts, in child order.
        StringBuilder text = new StringBuilder(view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Clicks the button with that label of the latest alert dialog, once it has one. */
    public static void clickDialogButton(String label) throws Exception {
        android.widget.Button[] found = new android.widget.Button[1];
        waitUntil(() -> {
            // All three button slots are checked on every try; if two had the label, the last one
            // checked would be clicked.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                // Only support-library AlertDialogs count; any other latest dialog yields no
                // button, and the wait goes on.
                android.widget.Button button = ShadowDialog.getLatestDialog() instanceof AlertDialog
                        ? ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which) : null;
                if (button != null && label.contentEquals(button.getText())) {
                    found[0] = button;
                }
            }
            return found[0] != null;
        });
        // The idle after the click lets the dialog's handler run on the main looper before the
        // caller goes on.
        found[0].performClick();
        idle();
    }
}
