/*
 * Shows one stored message and its secure content. newInstance puts a MessageReference into the
 * arguments, and onActivityCreated parses it back. displayMessage then asks a
 * MessageDetailPresenter to load the message, and the presenter's callback object feeds the loaded
 * headers, body and view result into the MessageTopView and the security header. A Display result
 * carries a Contract that bindContract turns into a header state; EventBus events received between
 * onStart and onStop then revoke, re-enable or update that contract through the ViewModel and bind
 * it again. Reply, forward, delete, move, copy and flag actions go to the host activity's listener
 * or to MessagingController, while attachment requests go through AttachmentHandler and
 * onActivityResult.
 */
package com.pelmetia.mobile.messages.messagedetail.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageReference;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageViewInfo;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.events.InfoDisplayedEvent;
import com.pelmetia.mobile.analytics.events.IntegrityCompromisedEvent;
import com.pelmetia.mobile.analytics.events.MessageTimingTracker;
import com.pelmetia.mobile.analytics.events.ViewSecureEmailEvent;
import com.pelmetia.mobile.api.acm.AcmConstants;
import com.pelmetia.mobile.api.acm.ContractAccessChecker;
import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.api.dto.SecurityOptions;
import com.pelmetia.mobile.attachment.AttachmentDownloadDialogFragment;
import com.pelmetia.mobile.common.DateFormatter;
import com.pelmetia.mobile.common.fragments.ConfirmDialogFragment;
import com.pelmetia.mobile.common.intent.OpenWithIntentBuilder;
import com.pelmetia.mobile.events.ContractEvent;
import com.pelmetia.mobile.events.ErrorEvent;
import com.pelmetia.mobile.events.FlagEvent;
import com.pelmetia.mobile.events.NoticeEvent;
import com.pelmetia.mobile.events.RevokeEvent;
import com.pelmetia.mobile.events.SecurityOptionsEvent;
import com.pelmetia.mobile.events.SecurityOptionsStateEvent;
import com.pelmetia.mobile.events.TokenEvent;
import com.pelmetia.mobile.mailstore.SecureMessageInfo;
import com.pelmetia.mobile.messages.messagedetail.attachment.AttachmentHandler;
import com.pelmetia.mobile.messages.messagedetail.crypto.CryptoHelper;
import com.pelmetia.mobile.messages.messagedetail.model.MessageDetailPresenter;
import com.pelmetia.mobile.messages.messagedetail.view.AttachmentCallback;
import com.pelmetia.mobile.messages.messagedetail.view.MessageTopView;
import com.pelmetia.mobile.messages.messagedetail.view.SecureMessageCallback;
import com.pelmetia.mobile.messages.security_options.InNetworkCksDialogFragment;
import com.pelmetia.mobile.messages.security_options.RevokeConfirmationDialogFragment;
import com.pelmetia.mobile.messages.security_options.SecurityOptionsDialogFragment;
import com.pelmetia.mobile.messages.security_options.SecurityOptionsViewState;
import com.pelmetia.mobile.messages.security_options.PelmetiaMessageHeader;
import com.pelmetia.mobile.secure.DisplayState;
import com.pelmetia.mobile.secure.IntegrityCheckResult;
import com.pelmetia.mobile.secure.SecureContentInfo;
import com.pelmetia.mobile.secure.SecureMessage;
import com.pelmetia.mobile.secure.SecureMessageLink;
import com.pelmetia.mobile.secure.ViewResult;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * This fragment contains all the logic for actually viewing a message.
 */
public class MessageViewFragment extends Fragment implements ConfirmDialogFragment.ConfirmDialogListener,
        AttachmentCallback {

    /**
     * Resolved from DI when the fragment is constructed. It turns a URI into an intent for opening
     * a link or a managed attachment, or returns null, which openAttachment reports with a toast.
     */
    private final OpenWithIntentBuilder intentFactory = DI.get(OpenWithIntentBuilder.class);

    /**
     * Used only by bindContract, to decide whether the header's Cks indicator is shown.
     */
    private final ContractAccessChecker contractChecker = DI.get(ContractAccessChecker.class);

    /**
     * Timing state shared across one load. Setup starts in onActivityCreated, rendering is timed
     * on a fresh open only, the event is sent in trackMessageView, and the tracker is reset when
     * the fragment is destroyed for good rather than rotated.
     */
    private final MessageTimingTracker analyticsTracker = DI.get(MessageTimingTracker.class);

    /**
     * Attachment of the latest view or save request.
     */
    private AttachmentViewInfo attachmentInfo;

    /**
     * Created in onCreate with cryptoCallback and stopped in onDetach. It decides whether a failed
     * view result is shown as an error, and it supplies the cached decryption result that reply
     * and forward pass on.
     */
    private CryptoHelper cryptoHelper;

    /**
     * Found in onCreateView. Nearly every presenter and crypto callback writes to it, so those
     * callbacks rely on the view having been created.
     */
    private MessageTopView messageTopView;

    /**
     * Set only by presenterCallback.onMessageLoaded and null until then; reply, reply-all,
     * forward, toggleFlagged and deleteMessage do nothing while it is null.
     */
    private LocalMessage message;

    /**
     * Taken from the retained ViewModel, so the same picker outlives configuration changes; it
     * gets the first chance at every activity result.
     */
    private FilePicker filePicker;

    /**
     * Reference of the message on screen, set by displayMessage. Moves and copies take their
     * source folder from it, and folder-chooser results are acted on only when they name this same
     * message.
     */
    private MessageReference messageReference;

    /**
     * Consumed by onDialogPositive for the spam dialog and cleared right after, so a later
     * confirmation cannot reuse it.
     */
    private String pendingSpamFolder;

    /**
     * Looked up in displayMessage from the account UUID inside the reference.
     */
    private Account account;

    /**
     * True only when onCreate ran without saved state, so a restored fragment does not time
     * rendering again.
     */
    private boolean initialLoad;

    /**
     * Fragment-scoped ViewModel that holds the file picker and carries out the revoke, enable and
     * policy-update requests made by the event handlers.
     */
    private MessageViewViewModel viewModel;

    private MessagingController messagingController;

    private DownloadManager downloadManager;

    /**
     * Security header bar found in onCreateView; its visibility and state follow the loaded
     * message first and the bound contract later.
     */
    private PelmetiaMessageHeader messageHeader;

    /**
     * Contract of the displayed secure message. It is replaced on each Display result that has one
     * and on each ContractEvent, and the revoke, notice and options handlers read its policy id.
     */
    private Contract contract;

    /**
     * URL taken from the last Display result and sent along with policy updates.
     */
    private String contractUrl;

    /**
     * Recomputed on each Display result and passed to the security options dialog.
     */
    private boolean hasMultipleRecipients;

    /**
     * Bound to the looper of the thread that constructs the fragment; postToUiThread and
     * hideAttachmentProgress queue work on it.
     */
    private Handler handler = new Handler();

    /**
     * The host activity, cast in onAttach, which receives every navigation and compose request.
     */
    private MessageViewFragmentListener listener;
    /**
     * Set at the end of onCreate, after the presenter exists; isInitialized reports it.
     */
    private boolean initialized = false;

    /**
     * Loads the message and its secure content and reports back through presenterCallback.
     * onDestroy only detaches its view on a configuration change and destroys it otherwise.
     */
    private MessageDetailPresenter presenter;


    /**
     * The reference travels as a string under "reference" and is parsed back with MessageReference.parse in
     * onActivityCreated. The argument must not be null.
     */
    public static MessageViewFragment newInstance(MessageReference reference) {
        MessageViewFragment fragment = new MessageViewFragment();

        Bundle args = new Bundle();
        args.putString("reference", reference.toIdentityString());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails early with a clearer message when the host does not implement the
            // listener, instead of failing later at the first user action.
            listener = (MessageViewFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("This fragment must be attached to a MessageViewFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh open. After a restore the flag stays false, so rendering is
        // not timed a second time.
        initialLoad = savedInstanceState == null;

        setHasOptionsMenu(true);
        // ViewModelProviders.of(this) returns the same ViewModel instance across configuration
        // changes, which is what keeps the file picker alive through a rotation.
        viewModel = ViewModelProviders.of(this).get(MessageViewViewModel.class);

        filePicker = viewModel.getFilePicker();
        // The picker comes from the retained ViewModel, so it is attached again to each new
        // fragment instance.
        filePicker.attachFragment(this);

        // The long-lived helpers below get the application context so that they do not hold on to
        // the activity.
        Context applicationContext = getContext().getApplicationContext();

        messagingController = MessagingController.getInstance(applicationContext);
        downloadManager = (DownloadManager) applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
        cryptoHelper = new CryptoHelper(applicationContext, cryptoCallback);

        // presenterCallback is a field initializer, so it already exists when it is handed over
        // here.
        presenter = new MessageDetailPresenter(applicationContext, getLoaderManager(), getFragmentManager(), presenterCallback, filePicker);

        // Set last, so isInitialized reports true only once the presenter is available.
        initialized = true;
    }

    /**
     * Field initializers run at construction, so this callback is already set when onCreate hands
     * it to CryptoHelper. When the network is back it clears the spinner and asks the presenter to reload.
     */
    private CryptoHelper.CryptoCallback cryptoCallback = new CryptoHelper.CryptoCallback() {
        @Override
        public void onNetworkRestored() {
            // The loading indicator is cleared before the reload, and the reload's results arrive
            // through presenterCallback as usual.
            messageTopView.hideLoading();
            presenter.reload();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregistration in onStop(); the onEventMainThread methods below receive
        // events only between the two.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The helper was given this fragment's callback in onCreate; it is stopped here, when the
        // fragment leaves its activity.
        cryptoHelper.stop();
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop ends event delivery before the fragment counts as
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A null activity counts as no configuration change. On a rotation only the presenter's
        // view is detached and the timing data is kept; otherwise the presenter is destroyed and
        // the tracker reset, so the next message starts a fresh measurement.
        boolean changingConfigurations = false;
        Activity activity = getActivity();
        if (activity != null) {
            changingConfigurations = activity.isChangingConfigurations();
        }

        if (changingConfigurations) {
            presenter.detachView();
        } else {
            presenter.destroy();
            analyticsTracker.reset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as onCreateView requires.
        View view = inflater.inflate(R.layout.message, container, false);

        messageHeader = (PelmetiaMessageHeader) view.findViewById(R.id.pelmetia_header);
        messageHeader.setSecurityOptionsClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the owner of a bound contract gets the options dialog; taps with no
                // contract or from a recipient are ignored. An active contract opens the dialog as
                // OWNER_ENABLED, and any other state opens it as OWNER_REVOKED.
                if (contract != null && contract.isOwner()) {
                    SecurityOptionsViewState viewState = AcmConstants.Status.STATUS_ACTIVE.equals(contract.getState()) ?
                            SecurityOptionsViewState.OWNER_ENABLED : SecurityOptionsViewState.OWNER_REVOKED;

                    SecurityOptionsDialogFragment.newInstance(viewState,
                            account.getEmail(), hasMultipleRecipients)
                            .show(getFragmentManager(), "dialog_security_options");
                }

            }
        });
        messageHeader.setCksIndicatorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info event is tracked on every tap, before the dialog is shown.
                Analytics.getInstance().track(new InfoDisplayedEvent());
                new InNetworkCksDialogFragment().show(getFragmentManager(), "cks");
            }
        });

        messageTopView = (MessageTopView) view.findViewById(R.id.message_view);
        // This fragment receives the view and save requests for the attachment rows.
        messageTopView.setAttachmentCallback(this);
        messageTopView.setOnToggleFlagClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlagged();
            }
        });
        messageTopView.setSecureMessageCallback(new SecureMessageCallback() {
            @Override
            public void onSecureMessageRequested(int longBodyRes) {
                // The resource id is passed unchanged to the presenter, whose results come back
                // through presenterCallback.
                presenter.loadSecureMessage(longBodyRes);
            }

            @Override
            public void onSecureAttachmentRequested(SecureMessageLink link) {
                // A link without an id gets a warning toast and its original URL goes to
                // openAttachment; a link with an id is loaded through the presenter, which reports
                // progress through onAttachmentDecrypting and onAttachmentStateChanged.
                if (link.getTdoId() == null) {
                    Toast.makeText(getContext(), R.string.secure_attachment_error_id_missing, Toast.LENGTH_LONG).show();

                    // Without an ID, open the link instead
                    Uri uri = Uri.parse(link.getOriginalUrl());
                    openAttachment(uri);
                } else {
                    presenter.loadSecureAttachment(link);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        // The fragment must be created through newInstance, which puts the reference string under
        // this key.
        MessageReference messageReference = MessageReference.parse(arguments.getString("reference"));
        // Starts the setup timing that trackMessageView closes with endSetup.
        analyticsTracker.ensureSetupStarted();
        displayMessage(messageReference);
    }

    private void displayMessage(MessageReference messageReference) {
        this.messageReference = messageReference;
        Timber.d("MessageView displaying message %s", this.messageReference);

        Context context = getContext();
        // An account must exist for the reference's UUID; its email becomes the header's user id.
        account = Preferences.getPreferences(context).getAccount(messageReference.getAccountUuid());
        messageHeader.setUserId(account.getEmail());

        // Loading runs on the presenter; the message and its view info arrive later through
        // presenterCallback.
        presenter.loadMessage(messageReference, null);

        // The menu is refreshed now and again in showMessage once the message itself has arrived.
        listener.updateMenu();
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token stands for the whole window, so the keyboard is hidden
        // whichever view holds focus.
        View focusedView = activity.getWindow().getDecorView();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Called when a message has been loaded.
     */
    private void showMessageResult(MessageViewInfo messageResult, ViewResult result) {

        hideKeyboard();

        // When messageResult.isMessageIncomplete is set, the view is cleared and the subject is not shown. Otherwise
        // the crypto helper gets the first chance to handle a failed result.
        if (messageResult.isMessageIncomplete) {
            messageTopView.clear();
        } else if (cryptoHelper.handleFailure(messageTopView, result)) {
            // Whatever failure the helper handled, the header is set to RECIPIENT_REVOKED.
            if (result instanceof ViewResult.Expired) {
                messageHeader.setMessageHeaderState(SecurityOptionsViewState.RECIPIENT_REVOKED);
            } else if (result instanceof ViewResult.Revoked) {
                messageHeader.setMessageHeaderState(SecurityOptionsViewState.RECIPIENT_REVOKED);
            } else if (result instanceof ViewResult.Unauthorized) {
                messageHeader.setMessageHeaderState(SecurityOptionsViewState.RECIPIENT_REVOKED);
            } else {
                // Unknown error, pick revoked
                messageHeader.setMessageHeaderState(SecurityOptionsViewState.RECIPIENT_REVOKED);
            }
        } else {
            // Rendering is timed only on a fresh open, and only around setMessage.
            if (initialLoad) {
                analyticsTracker.startRendering();
            }

            // A non-null view result is what marks the content as secure for the top view.
            boolean isSecure = result != null;
            messageTopView.setMessage(account, messageResult, isSecure);

            if (initialLoad) {
                analyticsTracker.endRendering();
            }

            if (result instanceof ViewResult.Display) {
                final ViewResult.Display display = (ViewResult.Display) result;

                // Only Display results update the contract and URL fields; other results leave the
                // previous values in place.
                final Contract displayContract = display.getContract();
                contract = displayContract;
                contractUrl = display.getContractUrl();
                SecureContentInfo secureEmail = display.getSecureEmail();

                // Example: secure content with a count of 3 gives true. Secure content with a count
                // of 1, or content without secure messages, gives false.
                hasMultipleRecipients = secureEmail.containsSecureMessages() && secureEmail.getCount() > 1;

                if (displayContract != null) {
                    // Posted sticky, so subscribers that register later still get the latest
                    // contract; while this fragment is registered, its own ContractEvent handler
                    // also receives it and binds the contract.
                    EventBus.getDefault().postSticky(new ContractEvent(displayContract, displayContract.getPolicyId()));
                    bindContract(displayContract, display.getIntegrityCheckResult());
                } else {
                    // A Display result without a contract hides the security header.
                    messageHeader.setHeaderVisible(false);
                }

                // Analytics are sent only for Display results and only after the header has been
                // bound.
                trackMessageView(display, messageResult);
            }
        }

        // The subject from messageResult.subject replaces the one set by showMessage. A null value
        // leaves the earlier subject in place.
        if (!messageResult.isMessageIncomplete && messageResult.subject != null) {
            showSubject(messageResult.subject);
        }
    }

    /**
     * Called only for Display results; the root-of-thread flag is fixed at true. endSetup comes before
     * getEvent so the timing event includes setup.
     */
    private void trackMessageView(ViewResult.Display result, MessageViewInfo messageResult) {
        analyticsTracker.endSetup();
        Analytics.getInstance().track(analyticsTracker.getEvent());

        // The policy id reported is the UUID of the secure message, and the version comes from its
        // reader.
        SecureMessage secureMessage = result.getSecureEmail().getSecureMessage();
        String version = secureMessage.getTdfReader().getVersion();
        String policyId = secureMessage.getUuid();
        boolean fromSecureReaderLink = analyticsTracker.isFromSecureReaderLink();

        long elapsedMs = analyticsTracker.getElapsedTimeInMs();

        // The count is the size of messageResult.attachments.
        int count = messageResult.attachments.size();
        boolean rootOfThread = true;

        ViewSecureEmailEvent secureEmailEvent = new ViewSecureEmailEvent(policyId, version, count, rootOfThread,
                fromSecureReaderLink, elapsedMs);

        Analytics.getInstance().track(secureEmailEvent);
    }

    private void showMessage(LocalMessage message) {
        // The headers and subject come from the local message first; showMessageResult may later
        // replace the subject with the one from the view info.
        messageTopView.setHeaders(message, account);

        String subject = message.getSubject();
        showSubject(subject);

        listener.updateMenu();
    }

    private void showSubject(String text) {
        // A null or empty subject shows the localized no-subject text.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.general_no_subject);
        }

        messageTopView.setSubject(text);
    }

    public void onDeleteClicked() {
        // Confirmation is asked when K9.confirmDelete() holds, or when K9.confirmDeleteStarred()
        // holds and the message is flagged. Otherwise the message is deleted at once.
        if (K9.confirmDelete() || (K9.confirmDeleteStarred() && message.isSet(Flag.FLAGGED))) {
            showDialog(R.id.dialog_confirm_delete);
        } else {
            // Don't ask for confirmation
            deleteMessage();
        }
    }

    private void deleteMessage() {
        // Nothing happens until the message has loaded. The host leaves the message before the
        // controller is asked to delete it.
        if (message != null) {

            // Disable the delete button after it's tapped
            listener.disableDeleteAction();

            listener.showNextMessageOrReturn();
            messagingController.deleteMessage(messageReference, null);
        }
    }

    private void markAsSpam(String spamFolderName) {
        // The source folder is read from the current reference, and the host moves on before the
        // move is queued.
        String srcFolderName = messageReference.getFolderServerId();

        MessageReference messageToMove = messageReference;

        listener.showNextMessageOrReturn();

        messagingController.moveMessage(account, srcFolderName, messageToMove, spamFolderName);
    }

    public void replyToMessage() {
        if (message != null) {
            // The reply is built from a reference made from the loaded message, together with the
            // helper's cached decryption result.
            listener.onReply(message.makeMessageReference(), cryptoHelper.getCachedDecryptionResult());
        }
    }

    public void replyAllToMessage() {
        if (message != null) {
            listener.onReplyAll(message.makeMessageReference(), cryptoHelper.getCachedDecryptionResult());
        }
    }

    public void forwardMessage() {
        if (message != null) {
            listener.onForward(message.makeMessageReference(), cryptoHelper.getCachedDecryptionResult());
        }
    }

    public void toggleFlagged() {
        if (message != null) {
            // The new state is the inverse of the loaded message's current flag, and the headers
            // are redrawn right away from the same local message.
            boolean newState = !message.isSet(Flag.FLAGGED);
            messagingController.setFlag(account, message.getFolder().getServerId(),
                    Collections.singletonList(message), Flag.FLAGGED, newState);
            messageTopView.setHeaders(message, account);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The file picker sees every result first and consumes its own; after that, only RESULT_OK
        // results are handled.
        if (filePicker.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 3 is the one used by onSaveAttachment, so attachmentInfo still
            // holds the attachment to save.
            case 3:
                if (data != null && data.getData() != null) {
                    AttachmentHandler attachmentHandler = createAttachmentHandler(attachmentInfo);
                    attachmentHandler.saveTo(data.getData());
                }
                break;
            // Code 2 is a folder choice for a copy: the chooser returns the target folder and the
            // identity string of the message it was opened for.
            case 2: {
                if (data == null) {
                    return;
                }
                final String destFolderName = data.getStringExtra("com.melletix.k9.ChooseFolder_newfolder");
                final MessageReference messageToCopy = MessageReference.parse(data.getStringExtra(
                        "com.melletix.k9.ChooseFolder_message"));
                // The result is ignored unless it names the message still on screen, for example
                // after the user has already moved to another message.
                if (messageReference.equals(messageToCopy)) {
                    account.setLastSelectedFolder(destFolderName);
                    copyMessage(messageToCopy, destFolderName);
                }
                break;
            }
            // Code 1 is the same folder choice for a move; here the host also leaves the message
            // before the move is queued.
            case 1: {
                if (data == null) {
                    return;
                }
                final String destFolderName = data.getStringExtra("com.melletix.k9.ChooseFolder_newfolder");
                final MessageReference messageToMove = MessageReference.parse(data.getStringExtra(
                        "com.melletix.k9.ChooseFolder_message"));
                if (messageReference.equals(messageToMove)) {
                    account.setLastSelectedFolder(destFolderName);
                    listener.showNextMessageOrReturn();
                    moveMessage(messageToMove, destFolderName);
                }
                break;
            }
        }
    }

    public void moveMessage(MessageReference reference, String folderName) {
        // The source folder comes from the current message reference, not from the reference
        // passed in.
        messagingController.moveMessage(account, messageReference.getFolderServerId(),
                reference, folderName);
    }

    public void copyMessage(MessageReference reference, String folderName) {
        messagingController.copyMessage(account, messageReference.getFolderServerId(),
                reference, folderName);
    }

    /**
     * Each dialog gets this fragment as its target with the dialog id as request code, and a tag
     * built from that id so dismissDialog can find it again; any other id throws.
     */
    private void showDialog(int dialogId) {
        DialogFragment dialogFragment;
        if (dialogId == R.id.dialog_confirm_delete) {
            String title = getString(R.string.dialog_confirm_delete_title);
            String message = getString(R.string.dialog_confirm_delete_message);
            String confirmText = getString(R.string.dialog_confirm_delete_confirm_button);
            String cancelText = getString(R.string.dialog_confirm_delete_cancel_button);

            dialogFragment = ConfirmDialogFragment.newInstance(dialogId, title, message, confirmText, cancelText);
        } else if (dialogId == R.id.dialog_confirm_spam) {
            String title = getString(R.string.dialog_confirm_spam_title);
            // A quantity of 1 selects the singular form of the spam message.
            String message = getResources().getQuantityString(R.plurals.dialog_confirm_spam_message, 1);
            String confirmText = getString(R.string.dialog_confirm_spam_confirm_button);
            String cancelText = getString(R.string.dialog_confirm_spam_cancel_button);

            dialogFragment = ConfirmDialogFragment.newInstance(dialogId, title, message, confirmText, cancelText);
        } else if (dialogId == R.id.dialog_attachment_progress) {
            String title = getString(R.string.dialog_attachment_progress_title);
            // Reads attachmentInfo, so a view or save request must have set it before the progress
            // dialog is shown.
            dialogFragment = AttachmentDownloadDialogFragment.newInstance(attachmentInfo.size, title);
        } else {
            throw new RuntimeException("Called showDialog(int) with unknown dialog id.");
        }

        dialogFragment.setTargetFragment(this, dialogId);
        dialogFragment.show(getFragmentManager(), dialogTag(dialogId));
    }

    private void dismissDialog(int dialogId) {
        FragmentManager fm = getFragmentManager();
        // Returns quietly when there is no fragment manager or when the fragment is being removed
        // or is detached.
        if (fm == null || isRemoving() || isDetached()) {
            return;
        }
        // Run pending transactions so that a dialog shown just before can be found
        fm.executePendingTransactions();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(dialogTag(dialogId));
        if (fragment != null) {
            // dismissAllowingStateLoss does not throw when the state has already been saved.
            fragment.dismissAllowingStateLoss();
        }
    }

    private String dialogTag(int dialogId) {
        // Locale.US keeps the number in ASCII digits whatever the device locale; for example, an
        // id of 5 gives "dialog-5".
        return String.format(Locale.US, "dialog-%d", dialogId);
    }

    @Override
    public void onDialogPositive(int dialogId) {
        if (dialogId == R.id.dialog_confirm_delete) {
            deleteMessage();
        } else if (dialogId == R.id.dialog_confirm_spam) {
            markAsSpam(pendingSpamFolder);
            pendingSpamFolder = null;
        }
    }

    @Override
    public void onDialogNegative(int dialogId) {
        // We don't need to do anything here
    }

    @Override
    public void onDialogCancel(int dialogId) {
        // We don't need to do anything here
    }


    public MessageReference getMessageReference() {
        return messageReference;
    }

    public void onAttachmentPreviewed(AttachmentViewInfo attachment) {
    }

    public void onAttachmentDownloaded(AttachmentViewInfo attachment) {
    }

    public void postToUiThread(Runnable runnable) {
        // The runnable runs later on the handler's looper, never inline.
        handler.post(runnable);
    }

    public void showAttachmentProgress() {
        showDialog(R.id.dialog_attachment_progress);
    }

    public void hideAttachmentProgress() {
        // Posted so that the lookup and dismiss run on the handler's looper after work queued
        // earlier, such as a dialog that has just been shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(R.id.dialog_attachment_progress);
            }
        });
    }

    public void onAttachmentDeleted(AttachmentViewInfo attachment) {
    }

    /**
     * Lets callers check that onCreate has finished before they use the fragment.
     */
    public boolean isInitialized() {
        return initialized;
    }


    /**
     * Implemented by the activity hosting this fragment.
     */
    public interface MessageViewFragmentListener {
        /**
         * Reply, reply-all and forward each carry the cached decryption result as a Parcelable.
         */
        void onForward(MessageReference reference, Parcelable cachedDecryptionResult);
        void disableDeleteAction();
        void onReplyAll(MessageReference reference, Parcelable cachedDecryptionResult);
        void onReply(MessageReference reference, Parcelable cachedDecryptionResult);
        /**
         * Called before delete, move and spam, so the host leaves this message before it is
         * changed.
         */
        void showNextMessageOrReturn();
        void updateMenu();
    }

    private void openAttachment(Uri uri) {
        // Does nothing unless the fragment is added. A null intent from the builder shows an error toast
        // instead.
        if (isAdded()) {
            Intent intent = intentFactory.buildOpenIntent(uri);
            if (intent != null) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.error_could_not_open_secure_reader, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void viewAttachment(Uri uri, String mimeType) {
        // When the fragment is not added, or no app can display the content, the user is told the attachment
        // was saved instead.
        if (!isAdded()) {
            Toast.makeText(getActivity(), R.string.secure_attachment_saved, Toast.LENGTH_SHORT).show();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                // The read grant lets the receiving app open the content URI without holding a
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.secure_attachment_saved, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onViewAttachment(final AttachmentViewInfo attachment) {
        // Remembered so that the progress dialog and a later save result refer to the same
        // attachment.
        attachmentInfo = attachment;
        final AttachmentHandler attachmentHandler = createAttachmentHandler(attachment);
        attachmentHandler.view();
    }

    @Override
    public void onSaveAttachment(AttachmentViewInfo attachment) {
        attachmentInfo = attachment;

        // The system document picker asks where to save. The suggested name and type come from the
        // attachment, and CATEGORY_OPENABLE limits the choice to documents that can be opened as
        // streams.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(attachment.mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, attachment.displayName);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 3);
    }

    private AttachmentHandler createAttachmentHandler(final AttachmentViewInfo attachment) {
        // A new handler is made for each request, bound to the controller, this fragment as
        // callback, and the given attachment.
        return new AttachmentHandler(messagingController, this, attachment);
    }

    private MessageDetailPresenter.PresenterCallback presenterCallback = new MessageDetailPresenter.PresenterCallback() {

        @Override
        public void onMessageLoaded(LocalMessage messageResult, SecureMessageInfo result) {
            // Stored before showMessage, which makes the actions that check message usable.
            message = messageResult;
            showMessage(message);

            messageTopView.hideLoading();

            // Null or non-secure info hides the security header. Secure info shows it as
            // RECIPIENT_ENABLED until a Display result binds a contract.
            if (result != null && result.isSecureMessage()) {
                messageHeader.setHeaderVisible(true);
                messageHeader.setMessageHeaderState(SecurityOptionsViewState.RECIPIENT_ENABLED);
            } else {
                messageHeader.setHeaderVisible(false);
            }
        }

        @Override
        public void onLoadFailed() {
            Toast.makeText(getActivity(), R.string.status_loading_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onMessageViewInfoLoaded(MessageViewInfo messageResult, ViewResult result) {
            showMessageResult(messageResult, result);
        }

        @Override
        public void onMessageViewInfoUpdated(MessageViewInfo messageResult, ViewResult result) {
            showMessageResult(messageResult, result);
        }

        @Override
        public void onLoadingStarted() {
            messageTopView.showLoading();
        }

        @Override
        public void onInvalidId() {
            // The view is cleared and the toast shown inside a runnable posted through the
            // activity to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageTopView.clear();
                    Toast.makeText(getActivity(), R.string.status_invalid_id_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onNetworkError() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageTopView.clear();
                    Toast.makeText(getActivity(), R.string.status_network_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onTdfMessageRendered(int tdfMessageNumber, String html) {
            messageTopView.showEmbeddedMessage(tdfMessageNumber, html);
        }

        @Override
        public void onAttachmentStateChanged(String displayName, DisplayState displayInfo) {
            // Success opens the content with an external viewer, Managed opens the returned link,
            // Idle only resets the row, and Failure shows the error with a retry when allowed. Any
            // other state changes nothing.
            if (displayInfo instanceof DisplayState.Success) {
                messageTopView.setAttachmentDefault(displayName);
                DisplayState.Success success = (DisplayState.Success) displayInfo;

                viewAttachment(success.getContentUri(), success.getMimeType());
            } else if (displayInfo instanceof DisplayState.Managed) {
                messageTopView.setAttachmentDefault(displayName);

                DisplayState.Managed managed = (DisplayState.Managed) displayInfo;
                Uri fileUri = Uri.parse(managed.getAttachmentLink());
                openAttachment(fileUri);
            } else if (displayInfo instanceof DisplayState.Idle) {
                messageTopView.setAttachmentDefault(displayName);
            } else if (displayInfo instanceof DisplayState.Failure) {
                DisplayState.Failure failure = (DisplayState.Failure) displayInfo;
                messageTopView.setAttachmentError(displayName, failure.getErrorMessage(), failure.getAllowRetry());
            }
        }

        @Override
        public void onAttachmentDecrypting(String displayName) {
            messageTopView.setAttachmentDecrypting(displayName);
        }
    };


    private void showRevokeDialog(String url) {
        RevokeConfirmationDialogFragment.newInstance(url).show(getFragmentManager(), "dialog_revoke");
    }

    /**
     * Asks the ViewModel to revoke the policy with this id.
     */
    private void revokePolicy(String policyId) {
        viewModel.revokeMessage(policyId);
    }

    private void setContractState(String state) {
        // Changes the shared contract in place, then posts it sticky again so that later
        // subscribers see the new state.
        contract.setState(state);
        EventBus.getDefault().postSticky(new ContractEvent(contract, contract.getPolicyId()));
    }

    private void bindContract(final Contract contract, IntegrityCheckResult checkResult) {
        boolean integrityCompromised = false;
        // A failed check counts as compromised only when the user setting asks for metadata
        // validation. The failure is tracked either way, recording whether the alert was shown.
        if (checkResult != null && checkResult.isFailed()) {
            integrityCompromised = UserSettingsManager.shouldShowMetadataValidation();
            trackIntegrityFailure(checkResult, integrityCompromised);
        }

        messageHeader.setHeaderVisible(true);

        boolean wrappedInternal = contractChecker.isWrappedInternal(contract);

        messageHeader.setCksIndicatorVisible(wrappedInternal);

        SecurityOptions options = SecurityOptions.generateOptions(contract);

        // A deactivated contract takes precedence over an integrity error, which takes precedence
        // over the normal state. For example, a deactivated contract with a failed check gives
        // OWNER_REVOKED or RECIPIENT_REVOKED, never INTEGRITY_CHECK_ERROR.
        if (AcmConstants.Status.STATUS_DEACTIVATED.equals(contract.getState())) {
            SecurityOptionsViewState viewState = contract.getIsOwner() ? SecurityOptionsViewState.OWNER_REVOKED
                    : SecurityOptionsViewState.RECIPIENT_REVOKED;
            messageHeader.applyViewState(viewState, options);

            // This branch posts OWNER_REVOKED whatever the owner flag; the other two branches post
            // OWNER_ENABLED.
            EventBus.getDefault().post(new SecurityOptionsStateEvent(SecurityOptionsViewState.OWNER_REVOKED));
        } else if (integrityCompromised) {
            messageHeader.applyViewState(SecurityOptionsViewState.INTEGRITY_CHECK_ERROR, options);

            EventBus.getDefault().post(new SecurityOptionsStateEvent(SecurityOptionsViewState.OWNER_ENABLED));
        } else {
            SecurityOptionsViewState viewState = contract.getIsOwner() ? SecurityOptionsViewState.OWNER_ENABLED
                    : SecurityOptionsViewState.RECIPIENT_ENABLED;
            messageHeader.applyViewState(viewState, options);

            EventBus.getDefault().post(new SecurityOptionsStateEvent(SecurityOptionsViewState.OWNER_ENABLED));
        }

        // An active end date is shown as header text; without one, the header text is left as it
        // was.
        if (contract.getActiveEnd() != null) {
            showExpiration(contract.getActiveEnd());
        }
    }

    private void showExpiration(DateTime dateTime) {
        DateFormatter formatter = DateFormatter.from(getActivity());
        String expiration = formatter.format(dateTime);

        messageHeader.setHeaderText(expiration);
    }

    private void trackIntegrityFailure(IntegrityCheckResult checkResult, boolean isMessageShown) {
        // The failure kind and interaction are fixed to metadata and initial message; the alert
        // variant follows isMessageShown, and the sender and subject flags are copied from the
        // result.
        IntegrityCompromisedEvent event = new IntegrityCompromisedEvent.Builder()
                .setPolicyId(checkResult.getPolicyId())
                .setFailure(IntegrityCompromisedEvent.IntegrityFailure.METADATA)
                .setInteraction(IntegrityCompromisedEvent.InteractionType.INITIAL_MESSAGE)
                .setAlertVariant(isMessageShown
                        ? IntegrityCompromisedEvent.AlertVariant.HEADER_BAR : IntegrityCompromisedEvent.AlertVariant.NONE)
                .setSenderCheckFailed(checkResult.getSenderCheckFailed())
                .setSubjectCheckFailed(checkResult.getSubjectCheckFailed())
                .build();
        Analytics.getInstance().track(event);
    }

    public void onEventMainThread(FlagEvent event) {
        // With more than one secure message, the revoke is confirmed first through the revoke
        // dialog; otherwise it is revoked at once.
        if (event.multipleSecureMessages) {
            showRevokeDialog(event.policyId);
        } else {
            revokePolicy(event.policyId);
        }
    }

    public void onEventMainThread(ErrorEvent error) {
        // The event carries the id of the policy to enable again.
        viewModel.enableMessage(error.getMessage());
    }

    public void onEventMainThread(TokenEvent token) {
        revokePolicy(token.policyId);
    }

    public void onEventMainThread(RevokeEvent revoke) {
        // Only a revoke response that lists the bound contract's policy id marks it deactivated
        // and binds it again without an integrity result.
        List<String> ids = revoke.getResponse().getRevokedPolicies();

        if (ids.contains(contract.getPolicyId())) {
            setContractState(AcmConstants.Status.STATUS_DEACTIVATED);
            bindContract(contract, null);
        }
    }

    public void onEventMainThread(NoticeEvent notice) {
        // A notice whose message equals the bound policy id marks the contract active again.
        final String policyId = contract.getPolicyId();

        if (notice.getMessage().equals(policyId)) {
            setContractState(AcmConstants.Status.STATUS_ACTIVE);
            bindContract(contract, null);
        }
    }

    public void onEventMainThread(SecurityOptionsEvent event) {
        // Sends the new options with the current policy id and the contract URL from the last
        // Display result.
        viewModel.updatePolicy(contract.getPolicyId(), event.getOptions(), contractUrl);
    }

    public void onEventMainThread(ContractEvent event) {
        // Each ContractEvent, including the sticky one this fragment posts itself, replaces the
        // contract and binds it with no integrity result, so that bind never picks the
        // integrity-error state.
        contract = event.getContract();
        bindContract(contract, null);
    }
}
