/*
 * Exercises the account creation screen under Robolectric against a local backend that serves a
 * two-provider list. setUp writes that list under a config folder in a temporary directory, starts
 * the backend with the directory as its root, and passes the backend URL to the app through a
 * system property before registering the app's services. The tests drive the views by id and cover
 * several areas: button enabling, the provider-dependent user name field, managed configuration,
 * rotation and back, the deprecation prompt, and the handling of results returned by the server
 * settings screen. Started activities and enabling can trail UI actions, so the tests poll with
 * waitUntil and settle with idle.
 */
package com.pelmetia.mobile.setup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.deprecation.DeprecationDialogFragment;
import com.pelmetia.mobile.setup.imap.ImapServerSettingsActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;
import host.AppHost;

import static com.pelmetia.mobile.setup.MailServers.idle;
import static com.pelmetia.mobile.setup.MailServers.shownText;
import static com.pelmetia.mobile.setup.MailServers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountCreationActivityTest {
    /** The backend's provider list: example.net requires a user name, example.org does not. */
    private static final String PROVIDERS = "{"
            + "\"example.net\": {\"require-username\": true, \"domain-match\": [\"example.net\"], \"servers\": {"
            + "\"imap\": [{\"hostname\": \"imap.example.net\", \"port\": 993, \"ssl\": true}],"
            + "\"smtp\": [{\"hostname\": \"smtp.example.net\", \"port\": 465, \"ssl\": true}]}},"
            + "\"example.org\": {\"domain-match\": [\"example.org\"], \"servers\": {"
            + "\"imap\": [{\"hostname\": \"imap.example.org\", \"port\": 993, \"ssl\": true}],"
            + "\"smtp\": [{\"hostname\": \"smtp.example.org\", \"port\": 465, \"ssl\": true}]}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        File config = folder.newFolder("config");
        Files.write(new File(config, "providers.json").toPath(), PROVIDERS.getBytes(StandardCharsets.UTF_8));
        // The backend's URL is read only after start. It goes to the app through a system property
        // that tearDown clears.
        backend = new BackendServer(0, folder.getRoot());
        backend.start();
        System.setProperty("pelmetia.serverUrl", backend.getUrl());
        app = RuntimeEnvironment.getApplication();
        // Registered after the property is set, so the services see this test's backend.
        AppHost.registerServices(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("pelmetia.serverUrl");
        backend.stop();
    }

    @Test
    public void startShowsLoginAndManualSetupOfOtherOpensImapSettings() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A launch from the launcher intent goes through the splash screen, which starts the
        // account creation screen when no account exists.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        Intent login = nextStartedActivity();
        assertEquals(AccountCreationActivity.class.getName(), login.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(AccountCreationActivity.class, login).setup().get();
        activity.findViewById(R.id.other_email_account_btn).performClick();
        assertTrue(activity.findViewById(R.id.email_login_form).isShown());
        fill(activity, "Jane Doe", "jane@example.org", "secret");
        View manualSetup = activity.findViewById(R.id.manual_setup_btn);
        // Enabling can come after setText, so the test polls instead of asserting at once.
        waitUntil(manualSetup::isEnabled);
        manualSetup.performClick();

        Intent imap = nextStartedActivity();
        assertEquals(ImapServerSettingsActivity.class.getName(), imap.getComponent().getClassName());
        // The IMAP settings screen receives the account as a string extra.
        assertNotNull(imap.getStringExtra("account"));
    }

    @Test
    public void continueButtonsStayDisabledUntilTheFormIsValid() throws Exception {
        Activity activity = otherLoginForm();
        View signIn = activity.findViewById(R.id.create_account_btn);
        View manualSetup = activity.findViewById(R.id.manual_setup_btn);

        fill(activity, "", "jane@example.org", "secret");
        // Running pending work first makes sure a late enable would be caught by the false
        // assertions.
        idle();
        assertFalse(signIn.isEnabled());
        assertFalse(manualSetup.isEnabled());

        // An address with no domain counts as invalid, just like an empty name.
        fill(activity, "Jane Doe", "jane@", "secret");
        idle();
        assertFalse(signIn.isEnabled());
        assertFalse(manualSetup.isEnabled());

        fill(activity, "Jane Doe", "jane@example.org", "secret");
        waitUntil(signIn::isEnabled);
        // Once sign-in is enabled, manual setup is already enabled too, so one wait covers both.
        assertTrue(manualSetup.isEnabled());
    }

    @Test
    public void usernameIsAskedOnlyWhereTheProviderRequiresOne() throws Exception {
        Activity activity = otherLoginForm();
        View usernameField = activity.findViewById(R.id.create_account_username_container);
        View signIn = activity.findViewById(R.id.create_account_btn);

        fill(activity, "Jane Doe", "jane@example.net", "secret");
        waitUntil(usernameField::isShown);
        // The provider requires a user name, so sign-in stays disabled until one is typed.
        assertFalse(signIn.isEnabled());
        ((EditText) activity.findViewById(R.id.create_account_username_editText)).setText("jdoe");
        // Checked right after setText, so entering the user name enables sign-in without waiting.
        assertTrue(signIn.isEnabled());

        ((EditText) activity.findViewById(R.id.create_account_email_editText)).setText("jane@example.org");
        // Switching to a domain that needs no user name hides the field at once, and a filled form
        // stays enabled.
        assertFalse(usernameField.isShown());
        assertTrue(signIn.isEnabled());
    }

    @Test
    public void exchangeFormIsFilledFromTheManagedConfiguration() {
        Bundle restrictions = new Bundle();
        restrictions.putString("userDisplayName", "Jane Doe");
        restrictions.putString("userEmailAddress", "jane@example.org");
        restrictions.putString("easPassword", "secret");
        // Managed configuration keys the Exchange form reads for name, address and password.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        Activity activity = Robolectric.buildActivity(AccountCreationActivity.class).setup().get();
        activity.findViewById(R.id.exchange_account_btn).performClick();

        assertEquals("Jane Doe", text(activity, R.id.create_account_fullname_editText));
        assertEquals("jane@example.org", text(activity, R.id.create_account_email_editText));
        assertEquals("secret", text(activity, R.id.create_account_password_editText));
    }

    @Test
    public void rotationKeepsTheLoginFormAndBackReturnsToTheServiceChoice() {
        ActivityController<AccountCreationActivity> controller =
                Robolectric.buildActivity(AccountCreationActivity.class).setup();
        controller.get().findViewById(R.id.other_email_account_btn).performClick();

        // Recreation, as on rotation, keeps the login form rather than returning to the service
        // choice.
        Activity activity = controller.recreate().get();
        assertTrue(activity.findViewById(R.id.email_login_form).isShown());

        // Back from the login form shows the service choice again and hides the form.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.email_type_selection).isShown());
        assertFalse(activity.findViewById(R.id.email_login_form).isShown());
    }

    @Test
    public void deprecationPromptOpensTheStoreOrTheArticle() throws Exception {
        AccountCreationActivity activity = Robolectric.buildActivity(AccountCreationActivity.class).setup().get();
        // The deprecation prompt shows as soon as the screen is set up. Its positive button opens
        // a market-scheme URI.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market", nextStartedActivity().getData().getScheme());

        idle();
        // Shown again so that the negative button can be tested. Idling before and after lets the
        // first dialog close and the new one appear.
        DeprecationDialogFragment.show(activity);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button opens a link on the support host.
        assertEquals("support.example", nextStartedActivity().getData().getHost());
    }

    @Test
    public void checkResultsShowTheirMessagesAndRepeatedWrongPasswordsTheAdvice() throws Exception {
        ActivityController<AccountCreationActivity> controller =
                Robolectric.buildActivity(AccountCreationActivity.class).setup();
        Activity activity = controller.get();
        activity.findViewById(R.id.other_email_account_btn).performClick();
        String loginError = app.getString(R.string.create_account_login_error);
        // Four other failure reasons come first, then five wrong logins in a row. Each pair gives
        // the REASON extra and the error text expected for it.
        String[][] reasonsAndMessages = {
                {"SERVER_CONNECTION", app.getString(R.string.message_bar_server_connection)},
                {"REGISTRATION_FAILED", app.getString(R.string.account_registration_error)},
                {"ACTIVATION_FAILED", app.getString(R.string.activation_link_error)},
                {"SYNC_FAILED", app.getString(R.string.inbox_synchronization_failed)},
                {"INVALID_LOGIN", loginError}, {"INVALID_LOGIN", loginError}, {"INVALID_LOGIN", loginError},
                {"INVALID_LOGIN", loginError}, {"INVALID_LOGIN", loginError}};
        StringBuilder advice = new StringBuilder();
        for (String[] reasonAndMessage : reasonsAndMessages) {
            fill(activity, "Jane Doe", "jane@example.org", "secret");
            View manualSetup = activity.findViewById(R.id.manual_setup_btn);
            waitUntil(manualSetup::isEnabled);
            manualSetup.performClick();
            Intent started = nextStartedActivity();
            // Pausing and stopping before the result, then restarting and resuming, imitates
            // returning from the settings screen.
            controller.pause().stop();
            // A canceled result carrying the REASON extra is how the settings screen reports why
            // it failed.
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED,
                    new Intent().putExtra("REASON", reasonAndMessage[0]));
            controller.restart().resume();
            idle();

            assertEquals(reasonAndMessage[1], text(activity, R.id.create_account_error_text));
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // The advice dialog is recognized by its title text in the shown view tree, not by its
            // type.
            boolean adviceShown = dialog != null && dialog.isShowing() && shownText(dialog.getWindow().getDecorView(),
                    app.getString(R.string.dialog_multiple_failure_title));
            advice.append(adviceShown ? 'A' : '-');
            if (adviceShown) {
                // Dismissing stops the same dialog from counting again, since getLatestDialog
                // keeps returning it.
                dialog.dismiss();
            }
        }
        // The advice comes with the 2nd and 5th wrong password in a row of them.
        assertEquals("-----A--A", advice.toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the screen and switches to the generic e-mail login form used by most tests.
     */
    private Activity otherLoginForm() {
        Activity activity = Robolectric.buildActivity(AccountCreationActivity.class).setup().get();
        activity.findViewById(R.id.other_email_account_btn).performClick();
        return activity;
    }

    /**
     * Overwrites name, address and password in that order. Each setText can rerun the form
     * validation.
     */
    private static void fill(Activity activity, String name, String email, String password) {
        ((EditText) activity.findViewById(R.id.create_account_fullname_editText)).setText(name);
        ((EditText) activity.findViewById(R.id.create_account_email_editText)).setText(email);
        ((EditText) activity.findViewById(R.id.create_account_password_editText)).setText(password);
    }

    /**
     * Polls until an activity start is recorded. Each start is taken only once, so successive
     * calls return successive starts. The one-element array lets the lambda store the intent.
     */
    private Intent nextStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
