/*
 * Drives the app's account setup end to end under Robolectric. Each test starts from the splash
 * screen or from a direct check, types values and clicks buttons, then follows the chain of
 * screens by popping each started intent from the application shadow and building that activity
 * itself. Results travel back by hand: startedBy stops the caller as the next screen comes up, and
 * returnResult hands the finished screen's result to the caller and restarts it. Waits go through
 * MailServers.waitUntil, which turns the main looper while GreenMail and the backend answer on
 * their own threads. setUp builds fresh servers for every test, and tearDown restores the real
 * clock before stopping them.
 */
package com.pelmetia.mobile.setup;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.support.v7.app.AlertDialog;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.BackendManager;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.analytics.events.ServiceType;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.messages.messagelist.ui.MessageListActivity;
import com.pelmetia.mobile.setup.imap.ConnectionSecurityItem;
import com.pelmetia.mobile.setup.imap.ImapServerSettingsActivity;
import com.pelmetia.mobile.setup.imap.SmtpServerSettingsActivity;
import com.pelmetia.mobile.splashscreen.SplashScreenActivity;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import host.AppHost;

import static com.pelmetia.mobile.setup.MailServers.waitUntil;
import static com.pelmetia.mobile.setup.MailServers.clickDialogButton;
import static com.pelmetia.mobile.setup.MailServers.idle;
import static com.pelmetia.mobile.setup.MailServers.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting up an IMAP account from the login screen, against GreenMail and the backend stand-in:
 * the screens, the check, the activation and what the login screen and splash make of them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapAccountSetupTest {
    /**
     * Fresh for every test; MailServers writes the backend's provider list and template under its
     * root, so tests never share those files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt in setUp for every test, and its constructor also clears the app's process-wide
     * singletons before the new servers start.
     */
    private MailServers servers;
    private Application app;
    /**
     * The package's launcher intent, used to start the splash screen the way a cold launch would.
     */
    private Intent launch;

    @Before
    public void setUp() throws Exception {
        // Comes before AppHost.registerServices, so the singletons are already reset and the
        // server properties already set when the services are registered.
        servers = new MailServers(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        AppHost.registerServices(app);
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @After
    public void tearDown() {
        // Some tests shift Joda-Time's clock with an offset, and without this reset the next test
        // would inherit the shifted clock.
        DateTimeUtils.setCurrentMillisSystem();
        servers.stop();
    }

    @Test
    public void manualSetupIsCheckedActivatedAndOpensTheInboxAlsoAtTheNextLaunch() throws Exception {
        // Manual setup: the login form leads to the IMAP settings screen instead of looking the
        // domain up in the provider list.
        ActivityController<AccountCreationActivity> login = loginForm("jane@localhost", "secret", R.id.manual_setup_btn);
        Intent imapStart = startedBy(login, ImapServerSettingsActivity.class);
        ActivityController<ImapServerSettingsActivity> imap =
                Robolectric.buildActivity(ImapServerSettingsActivity.class, imapStart).setup();
        // GreenMail's plain IMAP port with no TLS; the Next click inside enterServer starts the
        // check of these settings.
        enterServer(imap.get(), servers.mail.getImap().getPort());
        // Turned while the check runs: the new screen takes the check over.
        imap.recreate();
        // The SMTP screen is still expected next, even though the IMAP screen was recreated while
        // its check ran.
        Intent smtpStart = nextStarted(SmtpServerSettingsActivity.class);
        // With this flag, the result of the SMTP screen, and of the check behind it, goes to
        // whoever started the IMAP screen (the login form), under the IMAP screen's request.
        assertTrue((smtpStart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        Activity smtp = Robolectric.buildActivity(SmtpServerSettingsActivity.class, smtpStart).setup().get();
        enterServer(smtp, servers.mail.getSmtp().getPort());

        Intent checkStart = nextStarted(CheckServerSettingsActivity.class);
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get();
        // The check passes and activation succeeds before the inbox button is used.
        awaitActivated(check);
        check.findViewById(R.id.goto_inbox_button).performClick();
        // The check's result goes back along the chain: to the SMTP screen, and on to the login screen.
        shadowOf(smtp).receiveResult(checkStart, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        // On receiving the check's OK, the SMTP screen finishes and passes the result on.
        assertTrue(smtp.isFinishing());
        // Because of the forward flag, the login form gets the result under imapStart, the request
        // that opened the IMAP screen, not under the SMTP start.
        returnResult(login, imapStart, smtp);

        // Given the OK, the login form opens the message list.
        Activity inbox = Robolectric.buildActivity(MessageListActivity.class, nextStarted(MessageListActivity.class))
                .setup().get();
        // The activation mail the backend sent shows up in the inbox once it has synced.
        waitUntil(() -> shownText(inbox.getWindow().getDecorView(), "Activate your account"));

        // A second cold launch: with an activated account saved, the splash goes straight to the
        // message list and not to the login form.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        nextStarted(MessageListActivity.class);
    }

    @Test
    public void signInFindsTheServersInTheProviderListAndACancelledActivationResumes() throws Exception {
        // Sign-in rather than manual setup, so the address's domain is looked up in the backend's
        // provider list.
        ActivityController<AccountCreationActivity> login = loginForm("jane@localhost", "secret", R.id.create_account_btn);
        Intent checkStart = startedBy(login, CheckServerSettingsActivity.class);
        Account account = Preferences.getPreferences(app).getAccount(checkStart.getStringExtra("account"));
        ServerSettings incoming = DI.get(BackendManager.class).decodeStoreUri(account.getStoreUri());
        // The provider list's localhost entry gives GreenMail's IMAPS port with ssl true, which
        // reaches the stored settings as SSL_TLS_REQUIRED.
        assertEquals(servers.mail.getImaps().getPort(), incoming.port);
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, incoming.connectionSecurity);

        // Back while the activation mail is searched for, and the cancel confirmed.
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get();
        // The backend's activation mail has reached GreenMail, and the next wait makes sure the
        // app has begun searching its inbox for it.
        waitUntil(() -> servers.mail.getReceivedMessages().length == 1);
        waitUntil(() -> com.pelmetia.mobile.account.UserSettingsManager.getInstance().isSearchEnabled());
        check.onBackPressed();
        // Confirms the cancel in the dialog shown while activation is in progress.
        clickDialogButton(app.getString(R.string.activation_in_progress_dialog_positive_label));
        waitUntil(check::isFinishing);
        // The check ends with a cancel result, which the login form shows as a message bar with a
        // retry action.
        returnResult(login, checkStart, check);
        assertTrue(shownText(login.get().getWindow().getDecorView(), app.getString(R.string.message_bar_user_canceled)));
        assertTrue(shownText(login.get().getWindow().getDecorView(), app.getString(R.string.retry)));

        // Signing in again takes up the registration made before: no second activation mail.
        fill(login.get(), "Jane Doe", "jane@localhost", "secret");
        login.get().findViewById(R.id.create_account_btn).performClick();
        Intent resumed = startedBy(login, CheckServerSettingsActivity.class);
        // isPending shows that the check takes up the existing registration rather than
        // registering again.
        assertTrue(resumed.getBooleanExtra("isPending", false));
        awaitActivated(Robolectric.buildActivity(CheckServerSettingsActivity.class, resumed).setup().get());
        // GreenMail still holds just one message: the resumed activation used the first mail and
        // no second one was sent.
        assertEquals(1, servers.mail.getReceivedMessages().length);
    }

    @Test
    public void signInWithGoogleTakesTheDevicesAccountAndLogsInWithItsToken() throws Exception {
        // A device account of type com.google, which the account picker later returns by name and
        // type.
        android.accounts.Account google = new android.accounts.Account("jane@gmail.com", "com.google");
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        shadowOf(accounts).addAccount(google);
        // The token the device hands out is what the mail server takes as XOAUTH2 login.
        accounts.setAuthToken(google, "oauth2:https://mail.google.com/", "secret");
        // With no account saved, the splash starts the login form.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        ActivityController<AccountCreationActivity> login =
                Robolectric.buildActivity(AccountCreationActivity.class, nextStarted(AccountCreationActivity.class)).setup();
        login.get().findViewById(R.id.oauth_gmail_account_btn).performClick();
        // The account picker; it is answered by hand with RESULT_OK and the account's name and
        // type.
        Intent picker = nextStartedIntent();
        shadowOf(login.get()).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "jane@gmail.com")
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, "com.google"));

        Intent checkStart = startedBy(login, CheckServerSettingsActivity.class);
        Account account = Preferences.getPreferences(app).getAccount(checkStart.getStringExtra("account"));
        // The token from the device is stored as the IMAP login, with XOAUTH2 as its
        // authentication type.
        assertEquals(com.melletix.k9.mail.AuthType.XOAUTH2, DI.get(BackendManager.class).decodeStoreUri(account.getStoreUri()).authenticationType);
        // Both servers take the token: the checks pass and the account is activated.
        awaitActivated(Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        // GreenMail's jane user has the password secret, so this login is refused.
        ActivityController<AccountCreationActivity> login = loginForm("jane@localhost", "wrong", R.id.create_account_btn);
        Intent checkStart = startedBy(login, CheckServerSettingsActivity.class);
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get();
        // The check ends on its own, with no user input, once the server refuses the login.
        waitUntil(check::isFinishing);
        assertEquals("INVALID_LOGIN", shadowOf(check).getResultIntent().getStringExtra("REASON"));

        returnResult(login, checkStart, check);
        // The login form turns INVALID_LOGIN into its login error text.
        assertEquals(app.getString(R.string.create_account_login_error),
                ((TextView) login.get().findViewById(R.id.create_account_error_text)).getText().toString());
    }

    @Test
    public void activationTimesOutWhenTheMailDoesNotArrive() throws Exception {
        // The activation mail goes to the account's address, which is not the mailbox signed in to.
        Activity check = startCheck(servers.account("jane@example.org"));
        // The activation search is running; only now is the clock moved.
        waitUntil(() -> com.pelmetia.mobile.account.UserSettingsManager.getInstance().isSearchEnabled());
        // Joda-Time now reads 61000 ms ahead of the system clock, and the next wait looks for the
        // timeout dialog that this brings up.
        DateTimeUtils.setCurrentMillisOffset(61000);
        waitUntil(() -> shownText(dialogView(), app.getString(R.string.dialog_auth_timeout_title)));

        // Contact support starts an intent with an https URI; popping it here means later waits
        // see only intents started after it.
        clickDialogButton(app.getString(R.string.auth_timeout_contact_support));
        assertEquals("https", nextStartedIntent().getData().getScheme());
        // The clock goes back to system time before Check again, so the second timeout comes only
        // from the next offset.
        DateTimeUtils.setCurrentMillisSystem();
        clickDialogButton(app.getString(R.string.auth_timeout_check_again_action));
        idle();
        // After Check again, the screen stays open and goes on searching.
        assertFalse(check.isFinishing());

        // The same offset again brings up the timeout dialog a second time, now offering to start
        // over.
        DateTimeUtils.setCurrentMillisOffset(61000);
        waitUntil(() -> shownText(dialogView(), app.getString(R.string.auth_timeout_startover_action)));
        clickDialogButton(app.getString(R.string.auth_timeout_startover_action));
        // Starting over deletes the account, and the result reports this as ACCOUNT_DELETED.
        assertEquals("ACCOUNT_DELETED", shadowOf(check).getResultIntent().getStringExtra("REASON"));
    }

    @Test
    public void activationEndsWhenTheConnectionIsLost() throws Exception {
        Activity check = startCheck(servers.account("jane@example.org"));
        waitUntil(() -> com.pelmetia.mobile.account.UserSettingsManager.getInstance().isSearchEnabled());
        // Robolectric's connectivity manager is told that there is no active network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Setting the network info alone sends no broadcast, so the connectivity change is
        // broadcast by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast on the main looper; the asserts right after it rely on the screen
        // having finished within this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isFinishing());
        assertEquals("LOST_CONNECTION", shadowOf(check).getResultIntent().getStringExtra("REASON"));
    }

    @Test
    public void cancelDuringTheCheckEndsItAsCancelled() throws Exception {
        // The settings are valid, so only the click can end the check early.
        Activity check = startCheck(servers.account("jane@localhost"));
        check.findViewById(R.id.cancel).performClick();
        waitUntil(check::isFinishing);
        assertEquals("USER_CANCELED", shadowOf(check).getResultIntent().getStringExtra("REASON"));
    }

    @Test
    public void splashTakesAnAccountNotYetActivatedBackToActivationWhichRegistersOnce() throws Exception {
        // First launch with no accounts brings up the login form; its intent is popped so that the
        // next nextStarted sees the second launch.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        nextStarted(AccountCreationActivity.class);
        Account account = servers.account("jane@localhost");
        // Saved but never activated, unlike an account made through setup.
        Preferences.getPreferences(app).saveAccount(account);
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();

        Intent activation = nextStarted(CheckServerSettingsActivity.class);
        assertEquals(account.getUuid(), activation.getStringExtra("account"));
        // The splash marks this start as a retried activation for that account.
        assertTrue(activation.getBooleanExtra("retryActivation", false));
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, activation).setup().get();
        waitUntil(check::isFinishing);
        // RESULT_OK with exactly one message in GreenMail shows that activation ran once and
        // registered and mailed a single time.
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals(1, servers.mail.getReceivedMessages().length);
    }

    /**
     * Starts the check as the setup screens do, with a bare Activity as caller, then builds the
     * check screen from the intent that was started.
     */
    private Activity startCheck(Account account) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CheckServerSettingsActivity.startCheck(caller, account, SetupType.MANUAL, ServiceType.OTHER);
        return Robolectric.buildActivity(CheckServerSettingsActivity.class, nextStarted(CheckServerSettingsActivity.class))
                .setup().get();
    }

    /** The app's start to the login form, filled in, and its continue button clicked. */
    private ActivityController<AccountCreationActivity> loginForm(String email, String password, int button)
            throws Exception {
        // Every test that uses the form starts from the splash, so the login form comes from the
        // app's own navigation.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        ActivityController<AccountCreationActivity> controller =
                Robolectric.buildActivity(AccountCreationActivity.class, nextStarted(AccountCreationActivity.class)).setup();
        Activity login = controller.get();
        login.findViewById(R.id.other_email_account_btn).performClick();
        fill(login, "Jane Doe", email, password);
        View continueButton = login.findViewById(button);
        // The continue button turns on only once the form is valid, which may take some looper
        // turns.
        waitUntil(continueButton::isEnabled);
        continueButton.performClick();
        return controller;
    }

    /** The activity that the caller started, which stops the caller as it comes to the front. */
    private Intent startedBy(ActivityController<?> caller, Class<? extends Activity> expected) throws Exception {
        Intent started = nextStarted(expected);
        // Stopping the caller mirrors Android moving it to the background; returnResult later
        // restarts it.
        caller.pause().stop();
        return started;
    }

    /** Android hands the finished activity's result to its caller as that comes to the front again. */
    private static void returnResult(ActivityController<?> caller, Intent request, Activity finished) {
        // receiveResult matches the request intent against what the caller started, so it must be
        // the intent popped for that very start.
        shadowOf(caller.get()).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // restart then resume brings the caller back to the front, as happens after the started
        // screen closes.
        caller.restart().resume();
    }

    private static void fill(Activity activity, String name, String email, String password) {
        ((EditText) activity.findViewById(R.id.create_account_fullname_editText)).setText(name);
        ((EditText) activity.findViewById(R.id.create_account_email_editText)).setText(email);
        ((EditText) activity.findViewById(R.id.create_account_password_editText)).setText(password);
    }

    /** On an IMAP or SMTP settings screen: GreenMail's plain port, no TLS, then Next. */
    private static void enterServer(Activity screen, int port) throws Exception {
        Spinner security = screen.findViewById(R.id.account_security_type);
        // Chooses the entry by its ConnectionSecurity value rather than by position, so the IMAP
        // and SMTP screens need not list the options in the same order.
        for (int i = 0; i < security.getCount(); i++) {
            if (((ConnectionSecurityItem) security.getItemAtPosition(i)).connectionSecurity == ConnectionSecurity.NONE) {
                security.setSelection(i);
            }
        }
        // Spinner selection callbacks run through the main looper, and idling here lets them
        // finish before the server and port are typed, so they can't overwrite the typed values.
        idle();
        ((EditText) screen.findViewById(R.id.account_server)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.account_port)).setText(Integer.toString(port));
        screen.findViewById(R.id.next).performClick();
    }

    /** Waits for the first success slide, "Your account is activated." */
    private static void awaitActivated(Activity check) throws Exception {
        ViewFlipper slides = check.findViewById(R.id.activationViewAnimator);
        // Index 1 is the first success slide, so any index from 1 on counts as activated.
        waitUntil(() -> slides.getDisplayedChild() >= 1);
        // On success the screen stays open, unlike the failure cases, which finish it.
        assertFalse(check.isFinishing());
    }

    private View dialogView() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, which shownText treats as no match.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private Intent nextStarted(Class<? extends Activity> expected) throws Exception {
        Intent started = nextStartedIntent();
        assertNotNull(started.getComponent());
        // Strict: the very next started intent must be the expected screen, and anything started
        // in between fails the test.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private Intent nextStartedIntent() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each intent is
        // seen once; the one-element array carries it out of the lambda.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
