/*
 * Drives MessageComposer end to end on Robolectric against the GreenMail servers held by
 * MailServers. Before each test an account is built, given a Sent folder and saved, and tearDown
 * stops the servers. Each test starts the composer through its static entry point from a bare
 * activity, then builds it from the intent taken off the application's shadow. It types into the
 * fields and taps menu items, and checks the results on the server by polling with waitUntil,
 * since sending finishes off the test thread.
 */
package com.pelmetia.mobile.messages.compose;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageReference;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.pelmetia.k9.R;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import static com.pelmetia.mobile.setup.MailServers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing and sending plain messages, against GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerTest {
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
        // Naming the Sent folder is what lets the first test expect a copy in the server's Sent
        // folder after sending.
        account.setSentFolder("Sent");
        Preferences.getPreferences(app).saveAccount(account);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void aNewMessageWithAnAttachmentReachesTheRecipientAndSent() throws Exception {
        File menu = folder.newFile("menu.txt");
        Files.write(menu.toPath(), "Soup.".getBytes(StandardCharsets.UTF_8));
        // compose only starts an activity; the composer itself is built from the next started
        // intent.
        MessageComposer.compose(Robolectric.buildActivity(Activity.class).setup().get(), account);
        Activity composer = Robolectric.buildActivity(MessageComposer.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        type(composer, R.id.compose_to, "bob@localhost");
        type(composer, R.id.compose_subject, "Lunch");
        type(composer, R.id.compose_body, "At noon.");
        shadowOf(composer).clickMenuItem(R.id.compose_attach);
        // Tapping attach must have started a content picker; its intent is answered with the
        // file's URI, as if the user had chosen it.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(composer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(menu)));
        shadowOf(composer).clickMenuItem(R.id.compose_send);

        // Both conditions are polled together because delivery to the recipient and the Sent copy
        // complete independently.
        waitUntil(() -> servers.inbox("bob@localhost").size() == 1 && servers.messages("Sent").size() == 1);
        MimeMessage received = servers.inbox("bob@localhost").get(0).getMimeMessage();
        assertEquals("Lunch", received.getSubject());
        Multipart parts = (Multipart) received.getContent();
        // Part 0 is the typed text and part 1 the attachment; the text is trimmed so surrounding
        // whitespace does not fail the compare.
        assertEquals("At noon.", String.valueOf(parts.getBodyPart(0).getContent()).trim());
        assertEquals("menu.txt", parts.getBodyPart(1).getFileName());
        assertEquals("Soup.", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void replyAllAnswersTheSenderAndTheOthersButNotTheAccount() throws Exception {
        // The message is addressed to the account and one other person, so reply-all has someone
        // to put in Cc beside the sender.
        servers.deliver("From: Bob <bob@localhost>", "To: jane@localhost, carol@localhost", "Subject: Lunch",
                "Message-ID: <lunch@localhost>", "", "Noon?");
        CountDownLatch synced = new CountDownLatch(1);
        // The reply needs a local copy of the message, so the inbox is synced and the latch waits
        // up to 30 seconds for the listener's finish call.
        MessagingController.getInstance(app).synchronizeMailbox(account, "INBOX", new MessagingListener() {
            @Override
            public void synchronizeMailboxFinished(Account account, String folder, int total, int newMessages) {
                synced.countDown();
            }
        }, null);
        assertTrue(synced.await(30, TimeUnit.SECONDS));
        // The server's UID of the only INBOX message is used as the message id in the reference
        // below.
        String uid = Long.toString(servers.messages("INBOX").get(0).getUid());

        MessageComposer.reply(Robolectric.buildActivity(Activity.class).setup().get(),
                new MessageReference(account.getUuid(), "INBOX", uid, null), true, null);
        Activity composer = Robolectric.buildActivity(MessageComposer.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // The composer fills in the reply only after loading the original, so the test waits for
        // the subject before reading the address fields.
        waitUntil(() -> text(composer, R.id.compose_subject).equals("Re: Lunch"));
        assertEquals("Bob <bob@localhost>", text(composer, R.id.compose_to));
        // The account's own address is left out of Cc, so only the other recipient remains.
        assertEquals("carol@localhost", text(composer, R.id.compose_cc));
        shadowOf(composer).clickMenuItem(R.id.compose_send);

        waitUntil(() -> servers.inbox("carol@localhost").size() == 1);
        // The sent reply points back to the original through its Message-ID.
        assertEquals("<lunch@localhost>", servers.inbox("carol@localhost").get(0).getMimeMessage().getHeader("In-Reply-To")[0]);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
