/*
 * Robolectric tests of usage reporting. The first test activates an account twice with
 * MailServers, first with "Send usage data" on and then off, and raises a crash through the
 * default handler each time. The first round must deliver "Activation Attempt" and "Client Error"
 * to the backend, and the second round must deliver nothing new. The second test checks that the
 * start and end times of a message-opening stage begin with the current UTC year. The setup
 * installs a handler that collects crashes and sets the API key property, and the teardown puts
 * both back.
 */
package com.pelmetia.mobile.analytics;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.amplitude.api.Amplitude;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.ui.AccountSettingsActivity;
import com.pelmetia.mobile.analytics.events.MessageOpenedTransitionEvent;
import com.pelmetia.mobile.common.Clock;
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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account's "Send usage data" against the backend stand-in's analytics endpoint. */
@RunWith(RobolectricTestRunner.class)
public class UsageDataTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the handler installed in start; each round must add exactly one crash here,
     * whether or not usage data is sent.
     */
    private final List<Throwable> crashes = new ArrayList<>();
    /**
     * Kept so that stop can put back the handler that was in place before the test.
     */
    private final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
    private MailServers servers;

    @Before
    public void start() throws Exception {
        // newFolder gives the servers a fresh subfolder of the rule's temporary folder.
        servers = new MailServers(folder.newFolder());
        host.AppHost.registerServices(RuntimeEnvironment.getApplication());
        // Cleared in stop so that no other test sees it.
        System.setProperty("pelmetia.apiKey", "project-key");
        // What the system does with a crash once the app's handler hands it on.
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> crashes.add(t));
    }

    @After
    public void stop() {
        System.clearProperty("pelmetia.apiKey");
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        servers.stop();
    }

    @Test
    public void eventsAndCrashReportsReachTheServerOnlyWhileSendUsageDataIsOn() throws Exception {
        Account account = servers.account("jane@localhost");
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).saveAccount(account);
        // The setting is chosen before the activation and the crash that are meant to follow it.
        leaveSettings(account, true);
        servers.activate(account);
        crash();
        // Waits for "Client Error", so that both events of the first round have arrived before the
        // check.
        List<String> received = awaitEvents();
        assertTrue(received.toString(), received.contains("Activation Attempt") && received.contains("Client Error"));

        leaveSettings(account, false);
        servers.activate(account);
        crash();
        // Forces any queued upload now, so an event from the second round would already show on
        // the backend.
        Amplitude.getInstance().uploadEvents(); // as the client does after its upload period
        // Gives such an upload two seconds of real time to arrive before the lists are compared.
        Thread.sleep(2000);
        // Equal lists mean the second round sent no events at all.
        assertEquals(received, servers.backend.analyticsEvents());
        // Both crashes still reach the collecting handler, so turning usage data off must not
        // swallow them.
        assertEquals(2, crashes.size());
    }

    @Test
    public void stagesOfAMessageOpeningAreReportedWithTheDateTheyRan() {
        MessageOpenedTransitionEvent event = new MessageOpenedTransitionEvent(new Clock());
        event.startStage("setup");
        event.endStage("setup");
        // Each stage yields the properties stage.<name>.startTime and stage.<name>.endTime; here
        // the name is setup.
        EventProperties properties = event.build();
        String year = String.valueOf(Year.now(ZoneOffset.UTC).getValue());
        assertTrue(properties.toString(), properties.get("stage.setup.startTime").toString().startsWith(year)
                && properties.get("stage.setup.endTime").toString().startsWith(year));
    }

    /** Opens the account's settings, sets "Send usage data" as the user would and leaves. */
    private void leaveSettings(Account account, boolean sendUsageData) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AccountSettingsActivity> settings = Robolectric.buildActivity(AccountSettingsActivity.class,
                new Intent(app, AccountSettingsActivity.class).putExtra("accountUuid", account.getUuid())).setup();
        CheckBoxPreference usageData = (CheckBoxPreference) ((PreferenceFragmentCompat) settings.get()
                .getSupportFragmentManager().findFragmentById(R.id.account_settings_fragment))
                .findPreference("feedback_send_usage_data");
        // Clicks only when the box differs from the wanted value, so the click always leaves it at
        // sendUsageData.
        if (usageData.isChecked() != sendUsageData) {
            usageData.performClick();
        }
        // Pausing, stopping and destroying the Activity is the same as leaving it; the test relies
        // on the setting being stored by then.
        settings.pause().stop().destroy();
    }

    private void crash() {
        // Calls whichever default handler is current, so a handler the app installed over the
        // collector runs first.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
    }

    private List<String> awaitEvents() throws Exception {
        // Polls at most 100 times, 100 ms of real and looper time each, so about ten seconds. If
        // "Client Error" never arrives, it returns whatever did arrive, and the caller's assertion
        // prints that list.
        for (int i = 0; i < 100 && !servers.backend.analyticsEvents().contains("Client Error"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return servers.backend.analyticsEvents();
    }
}
