package com.pelmetia.mobile.setup.eas;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import android.support.v7.app.AlertDialog;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageReference;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mailstore.FolderType;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.pelmetia.k9.R;
import com.melletix.k9.backend.eas.AccountValidator;
import com.melletix.k9.protocol.eas.Policy;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.backends.DeviceIdStore;
import com.pelmetia.mobile.deviceadmin.DeviceAdminPolicy;
import com.pelmetia.mobile.deviceadmin.PolicyAdmin;
import com.pelmetia.mobile.messages.messagelist.ui.MessageListActivity;
import com.pelmetia.mobile.messages.security_update.SecurityUpdateActivity;
import com.pelmetia.mobile.setup.AccountCreationActivity;
import com.pelmetia.mobile.setup.CheckServerSettingsActivity;
import com.pelmetia.mobile.setup.MailServers;
import com.pelmetia.mobile.splashscreen.SplashScreenActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eas.EasServer;
import host.AppHost;

import static com.pelmetia.mobile.setup.MailServers.waitUntil;
import static com.pelmetia.mobile.setup.MailServers.clickDialogButton;
import static com.pelmetia.mobile.setup.MailServers.idle;
import static com.pelmetia.mobile.setup.MailServers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Exchange accounts against the EAS stand-in (https://localhost:443, its Inbox fed by GreenMail),
 * the backend stand-in and the device's policy manager: setup, sync, remote wipe, security lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAccountTest {
    private static final String JANE = "jane@localhost";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailServers servers;
    private EasServer exchange;
    private Application app;
    /**
     * Robolectric's shadow, through which tests grant device admin, mark the password as
     * sufficient and set the encryption status.
     */
    private ShadowDevicePolicyManager devicePolicy;

    @Before
    public void setUp() throws Exception {
        servers = new MailServers(folder.getRoot());
        // Set after MailServers has started, so the real IMAP port is known; tearDown clears it.
        System.setProperty("host.imapPort", Integer.toString(servers.mail.getImap().getPort()));
        // The second argument lists address:password pairs, separated by commas.
        exchange = new EasServer(443, JANE + ":secret,bob@localhost:secret");
        exchange.start();
        app = RuntimeEnvironment.getApplication();
        AppHost.registerServices(app);
        devicePolicy = shadowOf(app.getSystemService(DevicePolicyManager.class));
        // Delivered before any test signs in, so the first sync finds it in folder 1.
        servers.deliver("From: Bob <bob@localhost>", "To: jane@localhost", "Subject: Lunch on Friday", "", "At noon?");
    }

    @After
    public void tearDown() {
        exchange.stop();
        servers.stop();
        System.clearProperty("host.imapPort");
    }

    @Test
    public void signInProvisionsWithTheUsersConsentSyncsActivatesAndListsTheInbox() throws Exception {
        signIn("secret");
        Intent checkStart = nextStarted(CheckServerSettingsActivity.class);
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get();
        // The consent dialog for the server's policies is answered before Android's own admin and
        // password screens are requested.
        clickDialogButton(app.getString(R.string.continue_action));
        // Android's add-admin screen: the admin is made active and only then is OK returned, so
        // the check finds it active.
        answer(check, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                () -> devicePolicy.setActiveAdmin(new ComponentName(app, PolicyAdmin.class)));
        // Next the password screen, answered after the password has been marked sufficient.
        answer(check, DevicePolicyManager.ACTION_SET_NEW_PASSWORD, () -> devicePolicy.setActivePasswordSufficient(true));

        Account account = Preferences.getPreferences(app).getAccount(checkStart.getStringExtra("account"));
        ViewFlipper slides = check.findViewById(R.id.activationViewAnimator);
        waitUntil(() -> slides.getDisplayedChild() >= 1);

        Activity inbox = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(app, MessageListActivity.class)).setup().get();
        ListView list = inbox.findViewById(android.R.id.list);
        // Both the delivered message and the backend's activation mail must be listed.
        waitUntil(() -> subjects(list).contains("Lunch on Friday") && subjects(list).contains("Activate your account"));
        // The special folders are those FolderSync gave by type.
        assertEquals("1", account.getInboxFolder());
        assertEquals("4", account.getSentFolder());
        // The account's name is the email address, not the full name typed into the form.
        assertEquals(JANE, account.getName());
    }

    @Test
    public void aRefusedPasswordAndAnUnreachableServerShowTheSettingsError() throws Exception {
        // Autodiscover is refused too, so the server is asked for on the settings screen.
        signIn("wrong");
        Activity screen = Robolectric.buildActivity(EasServerSettingsActivity.class,
                nextStarted(EasServerSettingsActivity.class)).setup().get();
        // Both failures below give this same toast, so only its text is compared.
        String error = app.getString(R.string.server_settings_server_connection_error);
        EditText server = screen.findViewById(R.id.setup_eas_hostname);
        server.setText("localhost");
        screen.findViewById(R.id.next).performClick();
        // String.valueOf turns a missing toast into the text null, which never matches, so the
        // wait goes on.
        waitUntil(() -> error.contentEquals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Clearing the toasts keeps the next wait from matching the first failure's toast.
        ShadowToast.reset();
        // Nothing listens on 127.0.0.2.
        server.setText("127.0.0.2");
        ((EditText) screen.findViewById(R.id.setup_eas_password)).setText("secret");
        screen.findViewById(R.id.next).performClick();
        waitUntil(() -> error.contentEquals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aPolicyTheDeviceCannotEnforceIsRefusedWithItsRules() throws Exception {
        // The device can't encrypt its storage (Robolectric's default), the server asks for it.
        exchange.changePolicy(JANE, true);
        ActivityController<AccountCreationActivity> login = signIn("secret");
        Intent checkStart = nextStarted(CheckServerSettingsActivity.class);
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get();
        // The check finishes with no user input once provisioning returns a rule the device can't
        // meet.
        waitUntil(check::isFinishing);
        assertEquals("UNSUPPORTED_POLICY", shadowOf(check).getResultIntent().getStringExtra("REASON"));
        // The result is handed straight to the login form; the test never stops or restarts it.
        shadowOf(login.get()).receiveResult(checkStart, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        waitUntil(() -> dialogText().contains(app.getString(R.string.policy_require_encryption)));
        // The result also carries the refused rules as a serializable list.
        assertTrue(((List<?>) shadowOf(check).getResultIntent().getSerializableExtra("UNSUPPORTED_POLICIES"))
                .contains(Policy.Unsupported.REQUIRE_DEVICE_ENCRYPTION));
    }

    @Test
    public void flagMoveDeleteSendAndNewMailReachTheServerAndTheLocalStore() throws Exception {
        Account account = setUpAccount();
        MessagingController controller = MessagingController.getInstance(app);
        LocalStore store = DI.get(LocalStoreProvider.class).getLocalStore(account);
        // Folder server id 1 is the inbox, as the provisioning test asserts.
        LocalMessage lunch = message(store, "1", "Lunch on Friday");

        controller.setFlag(account, "1", Collections.singletonList(lunch), Flag.FLAGGED, true);
        waitUntil(() -> line("Lunch on Friday").contains("flagged"));

        controller.moveMessage(account, "1", lunch.makeMessageReference(), "2");
        waitUntil(() -> folderOf("Lunch on Friday").startsWith("Drafts"));
        // The local copy takes the id the server gave it.
        String movedId = line("Lunch on Friday").trim().split(" ")[0];
        waitUntil(() -> message(store, "2", "Lunch on Friday") != null
                && message(store, "2", "Lunch on Friday").getUid().equals(movedId));

        servers.deliver("From: Bob <bob@localhost>", "To: jane@localhost", "Subject: Weekly report", "", "Done.");
        // Only after a sync does the local store have the new message.
        syncInbox(account);
        LocalMessage report = message(store, "1", "Weekly report");
        assertNotNull(report);
        // Deleting moves the message to the server's Deleted Items folder rather than removing it
        // outright.
        controller.deleteMessage(new MessageReference(account.getUuid(), "1", report.getUid(), null), null);
        waitUntil(() -> folderOf("Weekly report").startsWith("Deleted Items"));

        controller.sendMessage(account, MimeMessage.parseMimeMessage(new ByteArrayInputStream(String.join("\r\n",
                "From: jane@localhost", "To: bob@localhost", "Subject: From Exchange", "", "Hello.")
                .getBytes(StandardCharsets.UTF_8))), null);
        waitUntil(() -> folderOf("From Exchange").startsWith("Sent Items")
                && exchange.describe("bob@localhost").contains("\"From Exchange\""));
    }

    @Test
    public void aFolderSyncKeyTheServerRejectsStartsOverAndDropsFoldersItNoLongerHas() throws Exception {
        Account account = setUpAccount();
        LocalStore store = DI.get(LocalStoreProvider.class).getLocalStore(account);
        // A local folder, id 99, that the server never had.
        store.createFolder("99", "Old projects", FolderType.REGULAR);
        // Another check of the account, as setup makes, starts the server's folder list over for this device.
        new AccountValidator(app, DI.get(DeviceAdminPolicy.class), JANE, JANE, "secret", "localhost",
                DI.get(DeviceIdStore.class).getDeviceId(), false).validate();

        // The sync after the reset gets a fresh folder list, and folders missing from it, such as
        // 99, are dropped.
        syncInbox(account);
        List<String> folders = new ArrayList<>();
        for (LocalFolder localFolder : store.getFolders()) {
            folders.add(localFolder.getServerId());
        }
        assertFalse(folders.contains("99"));
        assertTrue(folders.containsAll(java.util.Arrays.asList("1", "2", "3", "4")));
    }

    @Test
    public void aFirstSyncThatCannotReachTheServerIsReportedAsFailed() throws Exception {
        Account account = setUpAccount();
        exchange.stop();
        // syncAccount reports the failure by returning false rather than by throwing.
        assertFalse(new InitialSyncRequest(MessagingController.getInstance(app), account).syncAccount());
    }

    @Test
    public void aRemoteWipeRemovesTheAccountAndClosesItsInbox() throws Exception {
        Account account = setUpAccount();
        // The account's database and settings file, both named after its UUID, are checked before
        // and after the wipe.
        java.io.File database = app.getDatabasePath(account.getUuid() + ".db");
        java.io.File settings = new java.io.File(app.getDataDir(), "shared_prefs/pelmetia_settings_" + account.getUuid() + ".xml");
        assertTrue(database.exists() && settings.exists());
        exchange.remoteWipe(JANE);
        // The inbox checks mail as it opens.
        Activity inbox = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(app, MessageListActivity.class)).setup().get();
        waitUntil(() -> Preferences.getPreferences(app).getAccount(account.getUuid()) == null);
        waitUntil(inbox::isFinishing);
        // The user is told through a notification titled with remote_wipe_title.
        assertNotNull(notification(R.string.remote_wipe_title));
        assertFalse(database.exists() || settings.exists());
    }

    @Test
    public void aStricterPolicyLocksTheAccountUntilContinueChecksItAgain() throws Exception {
        // INACTIVE means the device supports encryption but hasn't turned it on, so here the
        // stricter policy can be met and is not refused as in the unsupported-policy test.
        devicePolicy.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        Account account = setUpAccount();
        // Tightened after setup, so the next contact brings a policy change to an existing
        // account.
        exchange.changePolicy(JANE, true);
        // Opening the inbox makes the app contact the server and meet the new policy.
        Robolectric.buildActivity(MessageListActivity.class, new Intent(app, MessageListActivity.class)).setup();

        Intent update = nextStarted(SecurityUpdateActivity.class);
        PelmetiaSettingsRepository settings = DI.get(PelmetiaSettingsRepository.class);
        // Until the user answers, the account's settings hold the security lock.
        assertTrue(settings.loadSettings(account.getUuid()).isSecurityLock());
        // Its notification leads to the same screen.
        assertEquals(SecurityUpdateActivity.class.getName(), shadowOf(notification(R.string.security_update_title)
                .contentIntent).getSavedIntent().getComponent().getClassName());

        // Continue clears the lock and starts a new check.
        Robolectric.buildActivity(SecurityUpdateActivity.class, update).setup().get()
                .findViewById(R.id.security_update_continue).performClick();
        assertFalse(settings.loadSettings(account.getUuid()).isSecurityLock());
        Intent check = nextStarted(CheckServerSettingsActivity.class);
        assertTrue(check.getBooleanExtra("checkEas", false));
        // The check provisions again and asks the user for the new rules.
        Robolectric.buildActivity(CheckServerSettingsActivity.class, check).setup();
        // The rule's text in the dialog shows that provisioning ran again with the new policy.
        waitUntil(() -> dialogText().contains(app.getString(R.string.policy_device_encryption)));
    }

    @Test
    public void theDeviceAdminWarnsBeforeItIsTurnedOffAndThenClearsTheMail() throws Exception {
        Account account = setUpAccount();
        ComponentName admin = new ComponentName(app, PolicyAdmin.class);
        PolicyAdmin receiver = new PolicyAdmin();
        // onDisableRequested returns the warning text that Android shows before the admin is
        // turned off.
        assertEquals(app.getString(R.string.disable_admin_warning),
                receiver.onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));

        // The disabled broadcast, addressed to the admin component, makes the app clear the
        // account's mail.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        LocalStore store = DI.get(LocalStoreProvider.class).getLocalStore(account);
        // The local inbox loses its message while the account itself remains, as the next assert
        // checks.
        waitUntil(() -> message(store, "1", "Lunch on Friday") == null);
        assertNotNull(Preferences.getPreferences(app).getAccount(account.getUuid()));
    }

    /**
     * The login screen's Exchange form for jane, signed in: Autodiscover finds the stand-in and
     * the check starts, or else the server settings screen asks for the server.
     */
    private ActivityController<AccountCreationActivity> signIn(String password) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        ActivityController<AccountCreationActivity> controller =
                Robolectric.buildActivity(AccountCreationActivity.class, nextStarted(AccountCreationActivity.class)).setup();
        Activity login = controller.get();
        // The Exchange form of the login screen; the sign-in button turns on only once the fields
        // are valid.
        login.findViewById(R.id.exchange_account_btn).performClick();
        ((EditText) login.findViewById(R.id.create_account_fullname_editText)).setText("Jane Doe");
        ((EditText) login.findViewById(R.id.create_account_email_editText)).setText(JANE);
        ((EditText) login.findViewById(R.id.create_account_password_editText)).setText(password);
        View signIn = login.findViewById(R.id.create_account_btn);
        waitUntil(signIn::isEnabled);
        signIn.performClick();
        return controller;
    }

    /** A set-up and activated account, on a device whose admin is already active and whose password meets the policy. */
    private Account setUpAccount() throws Exception {
        // Granted before signing in, so the check needs no admin or password screens and runs
        // straight on to activation.
        devicePolicy.setActiveAdmin(new ComponentName(app, PolicyAdmin.class));
        devicePolicy.setActivePasswordSufficient(true);
        signIn("secret");
        Intent checkStart = nextStarted(CheckServerSettingsActivity.class);
        Activity check = Robolectric.buildActivity(CheckServerSettingsActivity.class, checkStart).setup().get();
        ViewFlipper slides = check.findViewById(R.id.activationViewAnimator);
        waitUntil(() -> slides.getDisplayedChild() >= 1);
        Account account = Preferences.getPreferences(app).getAccount(checkStart.getStringExtra("account"));
        // Activation alone is not enough: the first sync must have put the delivered message into
        // folder 1.
        assertNotNull(message(DI.get(LocalStoreProvider.class).getLocalStore(account), "1", "Lunch on Friday"));
        return account;
    }

    /** Android's screen for the action, answered with OK after the given change. */
    private void answer(Activity screen, String action, Runnable change) throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Intents started for a result with another action are popped and dropped until the
        // expected one turns up.
        waitUntil(() -> (request[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && action.equals(request[0].intent.getAction()));
        change.run();
        // The request intent tells which startActivityForResult call is being answered; no data is
        // returned with the OK.
        shadowOf(screen).receiveResult(request[0].intent, Activity.RESULT_OK, null);
    }

    private void syncInbox(Account account) throws Exception {
        boolean[] done = new boolean[1];
        // The listener sets done on success and failure alike, so a failed check also ends the
        // wait and the asserts after it catch the failure.
        MessagingController.getInstance(app).checkMail(account, true, new com.melletix.k9.controller.MessagingListener() {
            @Override
            public void checkMailFinished(Account checked) {
                done[0] = true;
            }

            @Override
            public void checkMailFailed(Account checked, String reason) {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    /** The message in the local folder, null while the folder or the message isn't there. */
    private static LocalMessage message(LocalStore store, String folderServerId, String subject) throws Exception {
        List<LocalMessage> messages;
        try {
            // A folder that isn't there yet makes the lookup throw; this counts as no message, so
            // waits can simply try again.
            messages = store.getFolder(folderServerId).getMessages();
        } catch (com.melletix.k9.mail.MessagingException e) {
            return null;
        }
        for (LocalMessage message : messages) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        return null;
    }

    /** The stand-in's line for jane's message with that subject ("id \"subject\" state"), or "". */
    private String line(String subject) {
        for (String line : exchange.describe(JANE).split("\n")) {
            // Matching the quoted subject avoids a hit on another subject that merely contains
            // this one.
            if (line.contains("\"" + subject + "\"")) {
                return line;
            }
        }
        return "";
    }

    /** The heading of the stand-in's folder of jane's that holds the subject, or "". */
    private String folderOf(String subject) {
        String heading = "";
        for (String line : exchange.describe(JANE).split("\n")) {
            // Folder headings end in "):", and the last heading seen before the subject's line is
            // its folder.
            if (line.trim().endsWith("):")) {
                heading = line.trim();
            } else if (line.contains("\"" + subject + "\"")) {
                return heading;
            }
        }
        return "";
    }

    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The list's adapter items are LocalMessages; any other item type would throw here.
            subjects.add(((LocalMessage) list.getItemAtPosition(i)).getSubject());
        }
        return subjects;
    }

    /** The posted notification with that title, or null. */
    private Notification notification(int title) {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Compares the title extra as a string; a missing title becomes the text null, which
            // never equals a real title.
            if (app.getString(title).equals(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    private static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog is showing, so contains checks simply stay false and waits go on.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private Intent nextStarted(Class<? extends Activity> expected) throws Exception {
        Intent[] started = new Intent[1];
        // Unlike the IMAP test's helper, this skips intents of other screens, popping them until
        // the expected one appears.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && expected.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }
}
