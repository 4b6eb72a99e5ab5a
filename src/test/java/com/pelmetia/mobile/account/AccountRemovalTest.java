/*
 * A Robolectric test that sets up an activated account with MailServers in a temporary folder,
 * then removes it through the settings screen. setUp records the paths of the account's database
 * and settings file and requires both to exist, so the later checks that they are gone carry
 * weight. The test clicks the delete preference and confirms the dialog. It then checks that the
 * account, both files and the locked server settings are gone, that account creation opens next
 * and that the settings screen finishes.
 */
package com.pelmetia.mobile.account;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.ui.AccountSettingsActivity;
import com.pelmetia.mobile.auth.AuthPreferences;
import com.pelmetia.mobile.setup.AccountCreationActivity;
import com.pelmetia.mobile.setup.MailServers;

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

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Removing an activated account leaves no account, mail database or settings of it behind. */
@RunWith(RobolectricTestRunner.class)
public class AccountRemovalTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailServers servers;
    private Application app;
    private Account account;
    private File database;
    private File settings;

    @Before
    public void setUp() throws Exception {
        // The servers keep their files under the rule's folder, which JUnit deletes after each
        // test.
        servers = new MailServers(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        host.AppHost.registerServices(app);
        account = servers.account("jane@localhost");
        Preferences.getPreferences(app).saveAccount(account);
        servers.activate(account);
        new AuthPreferences(app).setAccountUuid(account.getUuid());
        database = app.getDatabasePath(account.getUuid() + ".db");
        // Both paths come from the uuid. For example, uuid u gives the database u.db and a
        // settings file whose name ends in _u.xml.
        settings = new File(app.getDataDir(), "shared_prefs/pelmetia_settings_" + account.getUuid() + ".xml");
        // Without this check, a removal that did nothing would still pass the exists checks that
        // follow.
        assertTrue(database.exists() && settings.exists());
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so the servers never outlive it.
        servers.stop();
    }

    @Test
    public void removeAccountInTheSettingsRemovesItAndOpensTheLogin() {
        // start needs a running Activity. The Intent it fires is then taken from the shadow
        // application and used to build the settings screen.
        AccountSettingsActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), account);
        AccountSettingsActivity screen = Robolectric.buildActivity(AccountSettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.account_settings_fragment))
                .findPreference("delete_account_action").performClick();
        // Idling the main looper runs the posted work, so the confirmation dialog is showing
        // before its button is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the removal and the start of the next screen finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertRemoved();
        assertEquals(AccountCreationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void assertRemoved() {
        // Looks the account up again by uuid; null means it is no longer stored.
        assertNull(Preferences.getPreferences(app).getAccount(account.getUuid()));
        assertFalse(database.exists());
        assertFalse(settings.exists());
        assertFalse(new AuthPreferences(app).hasLockedServerSettings(account.getUuid()));
    }
}
