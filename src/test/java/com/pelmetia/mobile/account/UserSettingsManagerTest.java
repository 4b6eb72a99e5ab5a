/*
 * A Robolectric test of how old the cached user settings may get. After an account is activated,
 * it moves the Joda-Time clock forward and calls reload. At four days the cache's fetch timestamp
 * stays the same; at six days it changes, which shows that a new fetch ran. tearDown resets the
 * clock to the system time so the offset does not reach other tests.
 */
package com.pelmetia.mobile.account;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.pelmetia.mobile.setup.MailServers;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailServers servers;

    @Before
    public void setUp() throws Exception {
        servers = new MailServers(folder.getRoot());
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        servers.stop();
    }

    @Test
    public void cachedSettingsAreFetchedAgainForTheDefaultAccountOnceOlderThanFiveDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.AppHost.registerServices(app);
        Account jane = servers.account("jane@localhost");
        Preferences.getPreferences(app).saveAccount(jane);
        servers.activate(jane);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences cache = app.getSharedPreferences("cached_user_settings", 0);
        String fetched = cache.getString("cached_user_settings_datetime", "");

        // Offsets shift only the Joda-Time clock. Four days ahead is under the five-day limit, so
        // reload keeps the cache.
        DateTimeUtils.setCurrentMillisOffset(TimeUnit.DAYS.toMillis(4));
        UserSettingsManager.getInstance().reload();
        settle();
        assertEquals(fetched, cache.getString("cached_user_settings_datetime", ""));

        // The offset replaces the earlier one rather than adding to it, so the clock is now six
        // days ahead, not ten, and past the limit.
        DateTimeUtils.setCurrentMillisOffset(TimeUnit.DAYS.toMillis(6));
        UserSettingsManager.getInstance().reload();
        settle();
        assertNotEquals(fetched, cache.getString("cached_user_settings_datetime", ""));
    }

    /** Lets the settings fetch that a stale cache starts run to its end. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of 200 ms real sleep plus 200 ms of looper time give background work
        // about three seconds, and let the main-thread callbacks run along the way.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
