/*
 * Exercises MessageListActivity for an account on GreenMail. setUp saves the account and delivers
 * two messages to its inbox: one multipart with a text attachment and one plain. openInbox starts
 * the list through displaySearch and waits for both messages. openMessage taps one by subject and
 * builds the message screen from the intent that starts, and chooseInDialog answers the
 * folder-choice dialogs. The tests check what the screen shows through the web view's last loaded
 * page, and what the menu actions did by polling the server's folders.
 */
package com.pelmetia.mobile.messages.messagelist.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import android.support.v7.app.AlertDialog;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.mailstore.FolderType;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.k9.search.MessageSearch;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;


import jakarta.mail.Flags;

import static com.pelmetia.mobile.setup.MailServers.waitUntil;
import static com.pelmetia.mobile.setup.MailServers.idle;
import static com.pelmetia.mobile.setup.MailServers.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox and the message screen of an IMAP account, against GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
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
        Preferences.getPreferences(app).saveAccount(account);
        // The first message has a body part and a part marked as attachment named menu.txt; the
        // second has only a body. The tests find them by subject.
        servers.deliver("From: Bob <bob@localhost>", "To: jane@localhost", "Subject: Lunch on Friday",
                "MIME-Version: 1.0", "Content-Type: multipart/mixed; boundary=part", "",
                "--part", "Content-Type: text/plain", "", "Shall we meet at noon?",
                "--part", "Content-Type: text/plain; name=menu.txt", "Content-Disposition: attachment; filename=menu.txt", "",
                "Soup.", "--part--");
        servers.deliver("From: Bob <bob@localhost>", "To: jane@localhost", "Subject: Weekly report", "", "Done.");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void theFirstOpenChecksMailAndListsTheInboxUnderItsName() throws Exception {
        Activity inbox = openInbox();
        assertEquals("Inbox", inbox.getTitle().toString());
        // The server's folders are known, and the special ones picked by their names.
        assertEquals("Trash", account.getTrashFolder());
        assertEquals("Sent", account.getSentFolder());
        // The local Sent folder itself carries the SENT type, not only the account setting; it is
        // opened before its type is read.
        LocalFolder sent = DI.get(LocalStoreProvider.class).getLocalStore(account).getFolder("Sent");
        sent.open(com.melletix.k9.mail.Folder.OPEN_MODE_RW);
        assertEquals(FolderType.SENT, sent.getType());
    }

    @Test
    public void aMessageShowsItsTextAndAttachmentAndItsMenuActsOnTheServer() throws Exception {
        Activity message = openMessage(openInbox(), "Lunch on Friday");
        // The body reaches the web view after the screen is built, so its text is polled; the
        // attachment name is looked for among the shown views.
        waitUntil(() -> pageText(message).contains("Shall we meet at noon?"));
        assertTrue(shownText(message.getWindow().getDecorView(), "menu.txt"));

        shadowOf(message).clickMenuItem(R.id.message_view_flag);
        // get(0) is the first delivered message, the one on screen; the flag has to reach the
        // server.
        waitUntil(() -> servers.messages("INBOX").get(0).isSet(Flags.Flag.FLAGGED));

        shadowOf(message).clickMenuItem(R.id.message_view_copy);
        chooseInDialog("Drafts");
        // Copying leaves the original in place and puts one message in Drafts.
        waitUntil(() -> servers.messages("Drafts").size() == 1);

        shadowOf(message).clickMenuItem(R.id.message_view_move);
        chooseInDialog("Sent");
        // After the move INBOX keeps only the other delivered message, Sent holds one, and the
        // message screen is closing.
        waitUntil(() -> servers.messages("Sent").size() == 1 && servers.messages("INBOX").size() == 1);
        assertTrue(message.isFinishing());
    }

    @Test
    public void deleteMovesTheMessageToTheTrash() throws Exception {
        Activity inbox = openInbox();
        Activity message = openMessage(inbox, "Weekly report");
        waitUntil(() -> pageText(message).contains("Done."));
        shadowOf(message).clickMenuItem(R.id.message_view_delete);

        // Delete acts as a move into Trash: the inbox keeps only the other message, and the
        // subject shows which one left.
        waitUntil(() -> servers.messages("Trash").size() == 1 && servers.messages("INBOX").size() == 1);
        assertEquals("Weekly report", servers.messages("Trash").get(0).getMimeMessage().getSubject());
    }

    private Activity openInbox() throws Exception {
        // Limits the search to this account's inbox, so the count of two polled below is exactly
        // the two delivered messages.
        MessageSearch search = new MessageSearch(account.getUuid());
        search.addAccountUuid(account.getUuid());
        search.addAllowedFolder(account.getInboxFolder());
        // displaySearch only starts an activity; the list is built from the next started intent.
        MessageListActivity.displaySearch(app, search, false, true);
        Activity inbox = Robolectric.buildActivity(MessageListActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        ListView list = inbox.findViewById(android.R.id.list);
        // The first open has to fetch the messages from the server, so both the count and the
        // title are polled rather than read once.
        waitUntil(() -> list.getCount() == 2 && "Inbox".contentEquals(inbox.getTitle()));
        return inbox;
    }

    private Activity openMessage(Activity inbox, String subject) throws Exception {
        ListView list = inbox.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row with the subject is clicked; subjects are unique here, so one message
            // screen is started.
            if (subject.equals(((com.melletix.k9.mailstore.LocalMessage) list.getItemAtPosition(i)).getSubject())) {
                list.performItemClick(null, i, i);
            }
        }
        // The message screen is another MessageListActivity, built from the intent the click
        // started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(MessageListActivity.class, started).setup().get();
    }

    private void chooseInDialog(String item) throws Exception {
        // Copy and move ask for the target folder in an AlertDialog list; the item whose label
        // matches is clicked.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (item.equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(null, i, i);
            }
        }
        // Lets the work queued by the choice run before the test goes on polling the server.
        idle();
    }

    private static String pageText(Activity activity) {
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        // The text comes from the last loadDataWithBaseURL call. With no web view, or nothing
        // loaded yet, the result is empty, so a waitUntil on it keeps polling.
        ShadowWebView.LoadDataWithBaseURL loaded = page == null ? null : shadowOf(page).getLastLoadDataWithBaseURL();
        return loaded == null || loaded.data == null ? "" : loaded.data;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search of the view tree, the root included; it returns the first view of the
        // type, or null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
