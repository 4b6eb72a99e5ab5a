/*
 * Runs in one of two modes, chosen in onCreate from the intent. With a message reference it hosts
 * a MessageViewFragment; otherwise it lists one folder's local messages and offers a folder menu.
 * The account's folders come from MessageListViewModel and feed the title, the folder menu and the
 * move or copy dialog. Messages are read from the local store on a background thread and handed to
 * the adapter on the UI thread. refresh asks MessagingController to check mail and reloads folders
 * and messages when it finishes. While resumed, EventBus events can close the screen or open the
 * security update.
 */
package com.pelmetia.mobile.messages.messagelist.ui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageReference;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mailstore.Folder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.k9.search.MessageSearch;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.account.ui.AccountSettingsActivity;
import com.pelmetia.mobile.common.ActivityNavigator;
import com.pelmetia.mobile.messages.compose.MessageComposer;
import com.pelmetia.mobile.messages.messagedetail.ui.BaseListActivity;
import com.pelmetia.mobile.messages.messagedetail.ui.MessageViewFragment;
import com.pelmetia.mobile.messages.messagelist.avatar.AvatarRenderer;
import com.pelmetia.mobile.messages.messagelist.foldername.FolderNameResolver;
import com.pelmetia.mobile.messages.messagelist.viewmodel.MessageListViewModel;
import com.pelmetia.mobile.messages.messagelist.viewmodel.MessageListViewModelFactory;
import com.pelmetia.mobile.events.MailWipeEvent;
import com.pelmetia.mobile.events.SecurityLockEvent;
import com.pelmetia.mobile.messages.security_update.SecurityUpdateActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * The messages of one folder of an account (newest first), or a single message when started for
 * a message reference.
 */
public class MessageListActivity extends BaseListActivity
        implements MessageViewFragment.MessageViewFragmentListener {

    /**
     * Intent extra keys. The account and folder extras carry an account uuid and a folder server
     * id; the message_reference extra carries the identity string that onCreate parses back.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_FOLDER = "folder";
    private static final String EXTRA_MESSAGE_REFERENCE = "message_reference";
    /**
     * showMessage adds the fragment under this tag so that it can be found again after the
     * activity is recreated.
     */
    private static final String FRAGMENT_TAG_MESSAGE = "message";

    /**
     * The reference travels as its identity string. If MessageReference.parse gives null for it,
     * onCreate finds no account and closes the screen.
     */
    public static Intent createMessageIntent(Context context, MessageReference messageReference) {
        Intent intent = new Intent(context, MessageListActivity.class);
        intent.putExtra(EXTRA_MESSAGE_REFERENCE, messageReference.toIdentityString());
        return intent;
    }

    /**
     * Shows the first folder of the first account the search allows. Threading is not offered,
     * so noThreading changes nothing.
     */
    public static void displaySearch(Context context, MessageSearch search, boolean noThreading, boolean newTask) {
        Intent intent = new Intent(context, MessageListActivity.class);
        List<String> accountUuids = search.getAccountUuids();
        List<String> folderServerIds = search.getFolderServerIds();
        // An empty uuid list puts a null extra, which onCreate turns into the default account, and
        // a null folder becomes that account's inbox in showList. For example, a search over two
        // accounts opens only the first one.
        intent.putExtra(EXTRA_ACCOUNT, accountUuids.isEmpty() ? null : accountUuids.get(0));
        intent.putExtra(EXTRA_FOLDER, folderServerIds.isEmpty() ? null : folderServerIds.get(0));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Resolved in onCreate. When it stays null, the screen finishes before anything else is set
     * up.
     */
    private Account account;
    /**
     * Set only in list mode, either from the intent or as the inbox when absent, and changed by
     * the folder menu. It is null while a single message is shown.
     */
    private String folderServerId;
    /**
     * Non-null only in single-message mode. This choice decides the layout, the menu and which
     * menu actions can run.
     */
    private MessageReference messageReference;
    private MessageViewFragment messageViewFragment;
    /**
     * disableDeleteAction turns this off and onPrepareOptionsMenu reads it; nothing here turns it
     * back on.
     */
    private boolean deleteEnabled = true;
    /**
     * Empty until the view model's first folder list arrives. Until then the title stays the
     * server id and the folder submenu is left out.
     */
    private List<Folder> folders = Collections.emptyList();
    /**
     * Created only in list mode; onResume uses its presence to tell the two modes apart.
     */
    private MessageListAdapter adapter;
    private MessageListViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Preferences preferences = Preferences.getPreferences(this);
        String referenceString = getIntent().getStringExtra(EXTRA_MESSAGE_REFERENCE);
        if (referenceString != null) {
            // A reference that cannot be parsed, or whose account no longer exists, leaves account
            // null.
            messageReference = MessageReference.parse(referenceString);
            account = messageReference == null ? null : preferences.getAccount(messageReference.getAccountUuid());
        } else {
            String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
            // No uuid extra means the default account, for example when displaySearch had no
            // account to pass.
            account = accountUuid == null ? preferences.getDefaultAccount() : preferences.getAccount(accountUuid);
            folderServerId = getIntent().getStringExtra(EXTRA_FOLDER);
        }

        // Nothing can be shown without an account, so the screen closes before the view model or
        // any view is set up. Finishing inside onCreate also skips onResume.
        if (account == null) {
            finish();
            return;
        }

        viewModel = ViewModelProviders.of(this, new MessageListViewModelFactory()).get(MessageListViewModel.class);
        // The observer runs on each new folder list while the activity is started. A null list is
        // treated as empty, and then the title and menu are rebuilt from it.
        viewModel.observeFolders(account).observe(this, new Observer<List<Folder>>() {
            @Override
            public void onChanged(List<Folder> folderList) {
                folders = folderList != null ? folderList : Collections.<Folder>emptyList();
                updateTitle();
                invalidateOptionsMenu();
            }
        });
        if (messageReference != null) {
            showMessage(savedInstanceState);
        } else {
            showList();
            // This runs only on a fresh start. After recreation, for example a rotation, the mail
            // check is not repeated, but onResume still reloads the local messages.
            if (savedInstanceState == null) {
                refresh();
            }
        }
    }

    private void showMessage(Bundle savedInstanceState) {
        // The single-message layout hides the list and its empty view, so only the fragment's
        // container is in use.
        getListView().setVisibility(View.GONE);
        findViewById(android.R.id.empty).setVisibility(View.GONE);

        // On recreation the fragment manager has already restored the fragment, and adding another
        // would stack a second one, so it is looked up by tag instead.
        if (savedInstanceState == null) {
            messageViewFragment = MessageViewFragment.newInstance(messageReference);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.message_view_container, messageViewFragment, FRAGMENT_TAG_MESSAGE)
                    .commit();
        } else {
            messageViewFragment = (MessageViewFragment) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_TAG_MESSAGE);
        }
    }

    private void showList() {
        // Neither the intent nor displaySearch gave a folder, so the account's inbox is shown.
        if (folderServerId == null) {
            folderServerId = account.getInboxFolder();
        }
        // The server id serves as the title until updateTitle finds the folder's display name.
        setTitle(folderServerId);

        adapter = new MessageListAdapter(this);
        setListAdapter(adapter);
        getListView().setEmptyView(findViewById(android.R.id.empty));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row opens a new instance of this activity in single-message mode for the
                // tapped message.
                LocalMessage message = adapter.getItem(position);
                startActivity(createMessageIntent(MessageListActivity.this, message.makeMessageReference()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so the onEventMainThread handlers run only for a screen
        // in the foreground; onPause undoes it.
        EventBus.getDefault().register(this);
        // This is checked on every resume, so returning to a locked account's list opens the
        // security update again until its lock is cleared.
        openSecurityUpdateIfLocked();
        // Only list mode has an adapter. The local messages are reread on every resume, so changes
        // made while another screen was on top show up.
        if (adapter != null) {
            loadMessages();
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /** A new server policy that the device doesn't meet locked the account. */
    public void onEventMainThread(SecurityLockEvent event) {
        // EventBus calls onEventMainThread methods on the main thread, so starting an activity
        // here is allowed.
        openSecurityUpdateIfLocked();
    }

    /** The account's mail is being wiped (remote wipe) or cleared (device admin off): its screens close. */
    public void onEventMainThread(MailWipeEvent event) {
        // Any wipe event closes this screen; the event's account is not checked.
        finish();
    }

    /** While the account is locked, its security update comes first. */
    private void openSecurityUpdateIfLocked() {
        // Reads this account's stored settings on each call. A locked account gets
        // SecurityUpdateActivity started on top of this screen, which stays open beneath it.
        if (DI.get(PelmetiaSettingsRepository.class).loadSettings(account.getUuid()).isSecurityLock()) {
            startActivity(SecurityUpdateActivity.newIntent(this, account));
        }
    }

    private void updateTitle() {
        FolderNameResolver folderNameResolver = DI.get(FolderNameResolver.class);
        // When no folder has this server id, the title is left unchanged. This always happens in
        // single-message mode, where folderServerId is null.
        for (Folder folder : folders) {
            if (folder.getServerId().equals(folderServerId)) {
                setTitle(folderNameResolver.getDisplayName(folder));
                return;
            }
        }
    }

    private void loadMessages() {
        // Copies are taken now, so the loader reads the folder that was current at the call even
        // if the user switches folders while it runs.
        final Account account = this.account;
        final String folderServerId = this.folderServerId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<LocalMessage> messages;
                // Runs off the UI thread because it reads the local store. Any failure is logged
                // and shows as an empty list instead of ending the thread with an exception.
                try {
                    messages = DI.get(LocalStoreProvider.class).getLocalStore(account)
                            .getFolder(folderServerId).getMessages();
                } catch (Exception e) {
                    Timber.e(e, "Error loading messages of %s", folderServerId);
                    messages = Collections.emptyList();
                }

                final List<LocalMessage> result = messages;
                // The adapter may only be changed on the UI thread. If several loads overlap, the
                // one that finishes last fills the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive after the screen began closing are dropped.
                        if (!isFinishing()) {
                            adapter.setMessages(result);
                        }
                    }
                });
            }
        }, "MessageListLoader").start();
    }

    /**
     * Checks the account's mail (the server's folder list, the inbox and the folders synced with
     * it), and syncs the folder shown when the check leaves it out.
     */
    private void refresh() {
        // One listener serves both the mail check and the extra folder sync.
        MessagingListener listener = new MessagingListener() {
            @Override
            public void synchronizeMailboxFinished(Account account, String folder, int total, int newMessages) {
                // A finished sync of the shown folder is handled like a finished check, so either
                // completion reloads folders and messages. When both run, the reload happens
                // twice.
                checkMailFinished(account);
            }

            @Override
            public void checkMailFinished(Account account) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // Asks the view model to refresh its folders, which reaches the
                            // observer set in onCreate, and then rereads the shown folder from the
                            // local store.
                            viewModel.refreshFolders();
                            loadMessages();
                        }
                    }
                });
            }

            @Override
            public void checkMailFailed(Account account, String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure only shows a toast; the list keeps the messages it already
                        // has.
                        Toast.makeText(MessageListActivity.this, R.string.status_network_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        MessagingController controller = MessagingController.getInstance(this);
        controller.checkMail(account, true, listener);
        // folderServerId is non-null here because refresh is only reached in list mode, after
        // showList. A separate sync is started only for folders other than the inbox.
        if (!folderServerId.equals(account.getInboxFolder())) {
            controller.synchronizeMailbox(account, folderServerId, listener, null);
        }
    }

    /** Lets the user pick the folder to move or copy the shown message to. */
    private void chooseFolder(final boolean move) {
        // targets and names are filled together, so the index the dialog reports picks the
        // matching folder in targets.
        final List<Folder> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        FolderNameResolver folderNameResolver = DI.get(FolderNameResolver.class);
        for (Folder folder : folders) {
            String serverId = folder.getServerId();
            // Leaves out the folder the message is already in and the account's outbox. If no
            // folder remains, the dialog has no entries.
            if (!serverId.equals(messageReference.getFolderServerId()) && !serverId.equals(account.getOutboxFolder())) {
                targets.add(folder);
                names.add(folderNameResolver.getDisplayName(folder));
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(move ? R.string.message_view_move_action : R.string.message_view_copy_action)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String destination = targets.get(which).getServerId();
                        // A move takes the message out of this view, so the screen closes through
                        // showNextMessageOrReturn. A copy leaves it open.
                        if (move) {
                            messageViewFragment.moveMessage(messageReference, destination);
                            showNextMessageOrReturn();
                        } else {
                            messageViewFragment.copyMessage(messageReference, destination);
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu contents depend on the mode, which is set once in onCreate.
        if (messageReference != null) {
            menu.add(Menu.NONE, R.id.message_view_reply, 0, R.string.message_view_reply_action);
            menu.add(Menu.NONE, R.id.message_view_reply_all, 1, R.string.message_view_reply_all_action);
            menu.add(Menu.NONE, R.id.message_view_forward, 2, R.string.message_view_forward_action);
            menu.add(Menu.NONE, R.id.message_view_delete, 3, R.string.message_view_delete_action);
            // onPrepareOptionsMenu refreshes its checked state from the message_flag button.
            menu.add(Menu.NONE, R.id.message_view_flag, 4, R.string.message_view_flag_label).setCheckable(true);
            menu.add(Menu.NONE, R.id.message_view_move, 5, R.string.message_view_move_action);
            menu.add(Menu.NONE, R.id.message_view_copy, 6, R.string.message_view_copy_action);
        } else {
            menu.add(Menu.NONE, R.id.message_list_compose, 0, R.string.message_list_compose_action)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, R.id.message_list_refresh, 1, R.string.message_list_refresh_action);
            menu.add(Menu.NONE, R.id.message_list_settings, 2, R.string.message_list_settings_action);
            // About has order 4, so the folder submenu, at order 3, sits between Settings and
            // About.
            menu.add(Menu.NONE, R.id.message_list_about, 4, R.string.about_action);

            // Folders load asynchronously. Once they arrive, the observer's invalidateOptionsMenu
            // rebuilds this menu and adds the submenu.
            if (!folders.isEmpty()) {
                FolderNameResolver folderNameResolver = DI.get(FolderNameResolver.class);
                SubMenu folderMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, 3, R.string.message_list_folder_label);
                for (int i = 0; i < folders.size(); i++) {
                    // Folder entries are told apart by their order, starting after the fixed items.
                    folderMenu.add(Menu.NONE, Menu.FIRST + i, i, folderNameResolver.getDisplayName(folders.get(i)));
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The delete item exists only in single-message mode. In list mode findItem returns null
        // and this step is skipped.
        MenuItem deleteItem = menu.findItem(R.id.message_view_delete);
        if (deleteItem != null) {
            deleteItem.setEnabled(deleteEnabled);
        }
        // The flag button may be absent, for example in list mode or before the fragment's view
        // exists, and then the item keeps its state.
        CompoundButton flag = (CompoundButton) findViewById(R.id.message_flag);
        MenuItem flagItem = menu.findItem(R.id.message_view_flag);
        if (flagItem != null && flag != null) {
            flagItem.setChecked(flag.isChecked());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow just closes the screen and returns to whatever started it.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.message_view_reply) {
            // The message actions appear only in the single-message menu, where showMessage has
            // set messageViewFragment.
            messageViewFragment.replyToMessage();
        } else if (itemId == R.id.message_view_reply_all) {
            messageViewFragment.replyAllToMessage();
        } else if (itemId == R.id.message_view_forward) {
            messageViewFragment.forwardMessage();
        } else if (itemId == R.id.message_view_delete) {
            messageViewFragment.onDeleteClicked();
        } else if (itemId == R.id.message_view_flag) {
            messageViewFragment.toggleFlagged();
        } else if (itemId == R.id.message_view_move || itemId == R.id.message_view_copy) {
            // Move and copy share one dialog; the flag passed in tells it which to do.
            chooseFolder(itemId == R.id.message_view_move);
        } else if (itemId == R.id.message_list_compose) {
            MessageComposer.compose(this, account);
        } else if (itemId == R.id.message_list_refresh) {
            refresh();
        } else if (itemId == R.id.message_list_settings) {
            AccountSettingsActivity.start(this, account);
        } else if (itemId == R.id.message_list_about) {
            DI.get(ActivityNavigator.class).openAbout(this);
        } else if (itemId >= Menu.FIRST && itemId < Menu.FIRST + folders.size()) {
            folderServerId = folders.get(itemId - Menu.FIRST).getServerId();
            updateTitle();
            // Shows what is already stored locally at once; refresh then syncs the new folder from
            // the server and loads it again.
            loadMessages();
            refresh();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onForward(MessageReference reference, Parcelable cachedDecryptionResult) {
        MessageComposer.forward(this, reference, cachedDecryptionResult);
    }

    @Override
    public void disableDeleteAction() {
        // The fragment calls this. The menu is rebuilt so that onPrepareOptionsMenu can disable
        // the delete item.
        deleteEnabled = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onReplyAll(MessageReference reference, Parcelable cachedDecryptionResult) {
        MessageComposer.reply(this, reference, true, cachedDecryptionResult);
    }

    @Override
    public void onReply(MessageReference reference, Parcelable cachedDecryptionResult) {
        MessageComposer.reply(this, reference, cachedDecryptionResult);
    }

    /**
     * Only one message is shown here, so there is no next message: the screen closes.
     */
    @Override
    public void showNextMessageOrReturn() {
        finish();
    }

    @Override
    public void updateMenu() {
        // Rebuilding the menu reruns onPrepareOptionsMenu, which reads the delete and flag state
        // again.
        invalidateOptionsMenu();
    }

    /**
     * Rows are recycled, so getView sets every view, avatar, text and typeface, on each call.
     */
    private static class MessageListAdapter extends ArrayAdapter<LocalMessage> {
        private final LayoutInflater inflater;
        /**
         * Fetched once per adapter and reused for every row.
         */
        private final AvatarRenderer avatarRenderer = DI.get(AvatarRenderer.class);

        MessageListAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layout. The mutable
            // ArrayList lets clear and addAll change the contents.
            super(context, 0, new ArrayList<LocalMessage>());
            inflater = LayoutInflater.from(context);
        }

        void setMessages(List<LocalMessage> messages) {
            // Without this, clear and addAll would each notify the list. The notifyDataSetChanged
            // call afterwards sends one change and, in ArrayAdapter, switches automatic notifying
            // back on.
            setNotifyOnChange(false);
            clear();
            addAll(messages);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.message_list_item, parent, false);
            LocalMessage message = getItem(position);

            Address[] from = message.getFrom();
            // The avatar uses only the first From address. A missing or empty From array leaves
            // sender null.
            Address sender = from != null && from.length > 0 ? from[0] : null;

            ImageView avatar = (ImageView) view.findViewById(R.id.message_list_avatar);
            if (sender != null) {
                // A new bitmap is drawn on every bind.
                avatar.setImageBitmap(avatarRenderer.createAvatar(sender));
            } else {
                // Clears the image so that a recycled row does not keep the previous message's
                // avatar.
                avatar.setImageDrawable(null);
            }

            TextView senderView = (TextView) view.findViewById(R.id.message_list_sender);
            // Shows every From address, not only the first; a null From shows nothing.
            senderView.setText(from != null ? Address.toString(from) : "");

            TextView subjectView = (TextView) view.findViewById(R.id.message_list_subject);
            String subject = message.getSubject();
            // Null and empty subjects both show the general no-subject text.
            subjectView.setText(subject == null || subject.isEmpty()
                    ? getContext().getString(R.string.general_no_subject) : subject);

            // A message is unread when its SEEN flag is absent. Both typefaces are set every time,
            // so recycled rows lose the bold of an earlier message.
            boolean unread = !message.isSet(Flag.SEEN);
            senderView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            subjectView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

            TextView dateView = (TextView) view.findViewById(R.id.message_list_date);
            // Falls back to the internal date when there is no sent date. With neither, the date
            // field is emptied.
            Date date = message.getSentDate() != null ? message.getSentDate() : message.getInternalDate();
            // Relative to now, for example a few minutes or days ago.
            dateView.setText(date == null ? "" : DateUtils.getRelativeTimeSpanString(getContext(), date.getTime()));

            return view;
        }
    }
}
