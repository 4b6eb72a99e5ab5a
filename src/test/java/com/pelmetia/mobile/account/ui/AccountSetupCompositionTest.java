/*
 * A Robolectric test that opens the composition settings for a saved account, types a signature
 * and presses back. It then reloads the preferences and reopens the screen for the stored account.
 * The reopened screen must show the typed signature, so pressing back must have written it to
 * storage.
 */
package com.pelmetia.mobile.account.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupCompositionTest {

    @Test
    public void compositionDefaultsAreSavedOnBackAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = Preferences.getPreferences(app).newAccount();
        account.setEmail("jane@localhost");
        Preferences.getPreferences(app).saveAccount(account);

        // start gets a running Activity and fires an Intent that the shadow application records;
        // the screen is built from that Intent.
        AccountSetupComposition.start(Robolectric.buildActivity(Activity.class).setup().get(), account);
        Activity composition = Robolectric.buildActivity(AccountSetupComposition.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) composition.findViewById(R.id.account_signature)).setText("Jane from the office");
        composition.onBackPressed();

        // Read back from storage, not from the account kept in memory.
        Preferences.getPreferences(app).reload();
        Account stored = Preferences.getPreferences(app).getAccount(account.getUuid());
        // The reopened screen gets an explicit Intent carrying the uuid under the "account" extra,
        // which is the key the screen is expected to read.
        Activity reopened = Robolectric.buildActivity(AccountSetupComposition.class,
                new Intent(app, AccountSetupComposition.class).putExtra("account", stored.getUuid())).setup().get();
        assertEquals("Jane from the office",
                ((EditText) reopened.findViewById(R.id.account_signature)).getText().toString());
    }
}
