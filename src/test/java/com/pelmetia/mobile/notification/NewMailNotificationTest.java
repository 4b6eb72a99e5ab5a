/*
 * Syncs an account's inbox on GreenMail the way the app does, and reads the notifications that
 * Robolectric's NotificationManager shadow has collected. It then asks NotificationStrategy
 * directly how the secure-messages-only setting filters messages. send puts a message from a fixed
 * sender into the inbox over SMTP, and syncInbox blocks until the controller reports the sync
 * finished. markSecure sets the secure columns of one stored row in the local database. The second
 * test syncs first, so that both messages exist in the local store before they are marked and
 * judged.
 */
package com.pelmetia.mobile.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.k9.mailstore.LockableDatabase;
import com.melletix.k9.notification.NotificationStrategy;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.setup.MailServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New-mail notifications from the inbox's sync against GreenMail, and the "secure messages only"
 * setting's filter.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailServers servers;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        servers = new MailServers(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        account = servers.account("jane@localhost");
        account.setName("Jane Doe");
        Preferences.getPreferences(app).saveAccount(account);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void messageArrivingAfterTheFirstSyncNotifiesOnceWithSenderAndSubject() throws Exception {
        // The first sync brings in the message already on the server without notifying; only mail
        // arriving after it is notified.
        send("Old news");
        syncInbox();
        assertEquals(0, notifications().size());

        send("Lunch today?");
        syncInbox();
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        // The title is the sender's display name from the From header and the text is the subject.
        assertEquals("Bob Smith", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch today?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void secureMessagesOnlyDecidesByTheStoredSecureFlag() throws Exception {
        send("Plain");
        send("Secure");
        syncInbox();
        LocalFolder inbox = DI.get(LocalStoreProvider.class).getLocalStore(account).getFolder(account.getInboxFolder());
        inbox.open(LocalFolder.OPEN_MODE_RW);
        LocalMessage plain = null;
        LocalMessage secure = null;
        // Of the two messages, the one with the subject Secure is picked out and the other is
        // taken as the plain one.
        for (LocalMessage message : inbox.getMessages()) {
            if (message.getSubject().equals("Secure")) {
                secure = message;
            } else {
                plain = message;
            }
        }
        // Only the stored flags change; the message content itself stays plain.
        markSecure(secure);
        NotificationStrategy strategy = DI.get(NotificationStrategy.class);
        // With the setting off, a message without the secure flags is notified.
        assertTrue(strategy.shouldNotifyForMessage(account, inbox, plain, false));

        // Once the setting is on for this account, the same plain message is no longer notified,
        // while the message marked secure still is.
        DI.get(PelmetiaSettingsRepository.class).setNotifySecureMessagesOnly(account.getUuid(), true);
        assertFalse(strategy.shouldNotifyForMessage(account, inbox, plain, false));
        assertTrue(strategy.shouldNotifyForMessage(account, inbox, secure, false));
    }

    private void send(String subject) {
        // Goes through GreenMail's SMTP server, so it lands in the inbox like any delivered mail;
        // the sender carries a display name for the title check.
        GreenMailUtil.sendTextEmail("jane@localhost", "Bob Smith <bob@localhost>", subject, "See you.",
                servers.mail.getSmtp().getServerSetup());
    }

    /** The inbox's sync, as the app runs it, to its end. */
    private void syncInbox() throws Exception {
        // synchronizeMailbox returns before the sync is done. The listener's finish call releases
        // the latch, and a 30-second wait without it fails the test.
        final CountDownLatch finished = new CountDownLatch(1);
        MessagingController.getInstance(app).synchronizeMailbox(account, account.getInboxFolder(), new MessagingListener() {
            @Override
            public void synchronizeMailboxFinished(Account account, String folderServerId, int totalMessagesInMailbox,
                    int numNewMessages) {
                finished.countDown();
            }
        }, null);
        assertTrue(finished.await(30, TimeUnit.SECONDS));
    }

    private List<Notification> notifications() {
        // Every notification posted so far in this test, as Robolectric recorded them.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** What the local store keeps for a message whose content is secure. */
    private static void markSecure(final LocalMessage message) throws Exception {
        DI.get(LocalStoreProvider.class).getLocalStore(message.getAccount()).getDatabase().execute(false,
                new LockableDatabase.DbCallback<Void>() {
                    @Override
                    public Void doDbWork(SQLiteDatabase db) {
                        // Sets both secure columns of the one row found by the message's database
                        // id; the test shows the strategy deciding from these stored values, not
                        // from the content.
                        db.execSQL("UPDATE messages SET tdf_secure_message = 1, contains_secure_messages = 1 WHERE id = ?",
                                new Object[] { message.getDatabaseId() });
                        return null;
                    }
                });
    }
}
