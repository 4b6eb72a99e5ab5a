/*
 * Checks a mail account's server settings and device-policy setup on a background thread, then
 * activates the account with a remote service and reports the outcome to the calling activity
 * through a REASON extra. The static start methods choose the mode through intent extras: incoming
 * and outgoing checks, an Exchange check with device-admin, password and encryption steps, or a
 * direct (re)activation that may resume from a JSON-serialized AppIdBundle. The check thread
 * blocks on a one-slot queue for each user decision, which the security dialog and
 * onActivityResult fill from the main thread. That queue survives rotation through the retained
 * non-configuration instance. Activation registers for an AppId, syncs the inbox, and asks the
 * service to locate the authorization email until it is found or 60 seconds pass, then verifies
 * the code and marks the account active. Failures end through finishWithResult, which also deletes
 * the account when it was created during setup.
 */
package com.pelmetia.mobile.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melletix.k9.Account;
import com.melletix.k9.AccountRefresher;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.eas.AccessDeniedException;
import com.melletix.k9.backend.eas.AccountValidator;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.mailstore.LocalStoreProvider;
import com.melletix.k9.notification.NotificationChannelManager;
import com.melletix.k9.protocol.eas.Policy;
import com.melletix.k9.protocol.eas.PolicyException;
import com.melletix.pelmetia.k9.R;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.account.PelmetiaSettings;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.analytics.events.ActivationFailure;
import com.pelmetia.mobile.analytics.events.ActivationFailureEvent;
import com.pelmetia.mobile.analytics.events.ActivationAttemptEvent;
import com.pelmetia.mobile.analytics.events.ActivationSuccessEvent;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent.ConfigurationResult;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent.ConfigurationType;
import com.pelmetia.mobile.analytics.events.ExchangeLoginSuccessEvent;
import com.pelmetia.mobile.analytics.events.ImapLoginSuccessEvent;
import com.pelmetia.mobile.analytics.events.UnsupportedPolicyEvent;
import com.pelmetia.mobile.analytics.events.ServiceType;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.api.AccountAcmSpiceService;
import com.pelmetia.mobile.api.ApiConstants;
import com.pelmetia.mobile.api.PelmetiaAuthorizationHeader;
import com.pelmetia.mobile.api.requests.AppIdBundleRequest;
import com.pelmetia.mobile.api.requests.LocateAppAuthorizationRequest;
import com.pelmetia.mobile.api.requests.VerifyAppRequest;
import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.pelmetia.mobile.api.response.LocateAppAuthorizationResponse;
import com.pelmetia.mobile.backends.DeviceIdStore;
import com.pelmetia.mobile.common.JsonMapper;
import com.pelmetia.mobile.common.SyncEventListener;
import com.pelmetia.mobile.common.activity.BaseActivity;
import com.pelmetia.mobile.common.dialogs.ConfirmDialogHelper;
import com.pelmetia.mobile.controller.AccountSyncController;
import com.pelmetia.mobile.deviceadmin.DeviceAdminPolicy;
import com.pelmetia.mobile.deviceadmin.PolicyAdmin;
import com.pelmetia.mobile.events.ConnectivityChangeEvent;
import com.pelmetia.mobile.keys.ClientKeyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingDeque;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

import org.joda.time.DateTime;

/**
 * Checks the given settings to make sure that they can be used to send and
 * receive mail.
 */
public class CheckServerSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * One-slot handoff for yes/no decisions: the check thread blocks on take() while the security
     * dialog or onActivityResult supplies the answer from the main thread. It is kept across
     * rotation by onRetainCustomNonConfigurationInstance, so a thread started by an earlier
     * instance still receives answers given in a later one.
     */
    private LinkedBlockingDeque<Boolean> resultQueue;
    /**
     * Managed-dialog ids passed to showDialog and resolved in onCreateDialog; the confirm id is
     * also handed to ConfirmDialogHelper.
     */
    private static final int DIALOG_CONFIRM_SECURITY = 1;
    private static final int DIALOG_AUTH_TIMEOUT = 2;
    /**
     * Runs the registration and verify requests; it is started in onStart and stopped in onStop,
     * so these requests are issued between those two calls.
     */
    private final SpiceManager accountSpiceManager = new SpiceManager(AccountAcmSpiceService.class);
    /**
     * Runs the locate requests for the authorization email, on the uncached service, with the same
     * start and stop points as the account manager.
     */
    private final SpiceManager uncachedSpiceManager = new SpiceManager(UncachedSpiceService.class);
    /**
     * Turns inbox sync results into locate requests or a SYNC_FAILED finish; it is attached to the
     * controller only while the authorization email is being searched for.
     */
    private final MailboxSyncListener controllerListener = new MailboxSyncListener();
    private final PelmetiaSettingsRepository settingsRepository = DI.get(PelmetiaSettingsRepository.class);
    private final DeviceAdminPolicy policyManager = DI.get(DeviceAdminPolicy.class);
    /**
     * Serializes AppIdBundle to and from the JSON string carried under
     * EXTRA_PENDING_APP_ID_BUNDLE.
     */
    private final JsonMapper bundleSerializer = new JsonMapper();
    private final DeviceIdStore deviceIdStore = DI.get(DeviceIdStore.class);

    private UserSettingsManager userSettingsManager;
    /**
     * Intent extra keys written by the static start methods and read in onCreate;
     * EXTRA_PENDING_APP_ID_BUNDLE is also written into failure results by buildResultIntent.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_CHECK_INCOMING = "checkIncoming";
    private static final String EXTRA_CHECK_OUTGOING = "checkOutgoing";
    private static final String EXTRA_CHECK_EAS = "checkEas";
    private static final String EXTRA_RETRY_ACTIVATION = "retryActivation";
    private static final String EXTRA_IS_SETUP = "isSetup";
    private static final String EXTRA_IS_PENDING = "isPending";
    private static final String EXTRA_SERVICE_TYPE = "serviceType";
    private static final String EXTRA_SETUP_TYPE = "setupType";
    private static final String EXTRA_PENDING_APP_ID_BUNDLE = "pendingAppIdBundle";

    /**
     * Per-account settings from settingsRepository; replaced by the returned value each time
     * assignAppId or setAccountActivated updates it.
     */
    private PelmetiaSettings accountInfo;
    private TextView messageView;
    private ViewFlipper viewFlipper;
    private Account account;
    private boolean checkIncoming;
    private boolean checkOutgoing;
    private boolean checkEas;
    /**
     * True when started by startRetryActivation or startPendingActivation: onCreate then skips the
     * server checks and goes straight to registration or to the pending bundle.
     */
    private boolean retryActivation = false;
    /**
     * When true, a failure result deletes the account in finishWithResult, and a successful
     * activation stays open on the slides instead of finishing at once.
     */
    private boolean isSetup;
    /**
     * Set on the main thread and polled by the check thread between stages, together with
     * destroyed; a check already running is not interrupted.
     */
    private boolean cancelRequested;
    private boolean destroyed;
    /**
     * The AppId bundle being activated, taken from the pending extra, the saved state or a
     * successful registration. Locating and verifying need it set.
     */
    private AppIdBundle appIdBundle;
    private MessagingController controller;
    /**
     * Folder that held the authorization email; set once by LocateListener, and while it is
     * non-null later locate responses are ignored.
     */
    private LocalFolder activationFolder;
    /**
     * The cancel-confirmation dialog shown on back press; kept so a second press does not stack
     * another one.
     */
    private AlertDialog progressDialog;
    private final AccountSyncController syncController = DI.get(AccountSyncController.class);
    private final Preferences preferences = DI.get(Preferences.class);
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread even when posted from the check thread.
     */
    private Handler handler = new Handler();
    private final SlideRotator slideRotator = new SlideRotator();
    /**
     * Start of the 60-second window tested in isAuthTimedOut; reset whenever a new AppId is
     * applied or the user asks to check again.
     */
    private long lastAuthTime;
    private ServiceType serviceType;
    private SetupType setupType;
    /**
     * True from startActivation until a RegistrationListener callback; volatile because
     * startActivation can run on the check thread while onStart reads the flag on the main thread.
     */
    private volatile boolean registering = false;


    private final NotificationChannelManager notificationChannels = DI.get(NotificationChannelManager.class);

    /**
     * Starts incoming and outgoing server checks followed by activation; the caller receives the
     * outcome with request code 1. isSetup stays false, so a failure keeps the account.
     */
    public static void startCheck(Activity fromActivity, Account account, SetupType setupType, ServiceType serviceType) {
        Intent i = new Intent(fromActivity, CheckServerSettingsActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_CHECK_INCOMING, true);
        i.putExtra(EXTRA_CHECK_OUTGOING, true);
        i.putExtra(EXTRA_SETUP_TYPE, setupType);
        i.putExtra(EXTRA_SERVICE_TYPE, serviceType);
        fromActivity.startActivityForResult(i, 1);
    }

    /**
     * Starts the Exchange validation with its device-policy steps; isSetup is true, so any failure
     * result deletes the account.
     */
    public static void startEasCheck(Activity fromActivity, Account account, SetupType setupType) {
        Intent i = new Intent(fromActivity, CheckServerSettingsActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_CHECK_EAS, true);
        i.putExtra(EXTRA_SETUP_TYPE, setupType);
        i.putExtra(EXTRA_SERVICE_TYPE, ServiceType.EXCHANGE);
        i.putExtra(EXTRA_IS_SETUP, true);

        fromActivity.startActivityForResult(i, 1);
    }

    /**
     * Skips the server checks and registers a new AppId, which onStart sends; results come back
     * with request code 1010.
     */
    public static void startRetryActivation(Activity fromActivity, Account account, boolean isSetup) {
        Intent i = new Intent(fromActivity, CheckServerSettingsActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_RETRY_ACTIVATION, true);
        i.putExtra(EXTRA_IS_SETUP, isSetup);
        fromActivity.startActivityForResult(i, 1010);
    }

    /**
     * Runs the check sequence with no check enabled, so it only saves the account and starts
     * activation. FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result on to whatever awaits
     * a result from the caller, which is why startActivity is used here.
     */
    public static void startActivationSetup(Activity fromActivity, Account account) {
        Intent i = new Intent(fromActivity, CheckServerSettingsActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_RETRY_ACTIVATION, false);
        i.putExtra(EXTRA_IS_SETUP, true);
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        fromActivity.startActivity(i);
    }

    /**
     * Resumes activation with an AppId bundle the caller already holds, carried as JSON; onCreate
     * parses it and goes straight to searching for the authorization email.
     */
    public static void startPendingActivation(
            Activity fromActivity, Account account, AppIdBundle bundle, boolean isSetup) {
        Intent i = new Intent(fromActivity, CheckServerSettingsActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_RETRY_ACTIVATION, true);
        i.putExtra(EXTRA_IS_PENDING, true);
        String pendingBundle = new JsonMapper().toJson(bundle);
        i.putExtra(EXTRA_PENDING_APP_ID_BUNDLE, pendingBundle);
        i.putExtra(EXTRA_IS_SETUP, isSetup);
        fromActivity.startActivityForResult(i, 1);
    }


    /**
     * Reads the mode from the intent and starts one of three paths: the check thread, a deferred
     * registration that onStart sends, or an immediate resume from a pending bundle. An unknown
     * account uuid finishes the activity at once.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        EventBus.getDefault().register(this);
        Object lastConfig = getLastCustomNonConfigurationInstance();

        //Rotation will create a new instance, must retain result queue
        if (lastConfig == null) {
            // Capacity 1 holds at most one unread decision; the check thread waits for one
            // decision at a time.
            resultQueue = new LinkedBlockingDeque<>(1);
        } else {
            resultQueue = (LinkedBlockingDeque<Boolean>) lastConfig;
        }

        setContentView(R.layout.account_setup_check_settings);

        // Keeps the screen on while the checks and the wait for activation run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        configureOrientation();

        controller = MessagingController.getInstance(getApplication());
        userSettingsManager = UserSettingsManager.getInstance();

        messageView = (TextView) findViewById(R.id.message);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.cancel).setOnClickListener(this);

        showStatusMessage(R.string.account_setup_check_settings_retr_info_msg);

        progressBar.setIndeterminate(true);
        Intent intent = getIntent();

        String accountUuid = intent.getStringExtra(EXTRA_ACCOUNT);
        Preferences settings = Preferences.getPreferences(this);
        account = settings.getAccount(accountUuid);
        // Without an account there is nothing to check or delete, so the activity closes before
        // any mode extra is read.
        if (account == null) {
            finish();
            return;
        }
        accountInfo = settingsRepository.loadSettings(account.getUuid());

        notificationChannels.createChannels();

        checkIncoming = intent.getBooleanExtra(EXTRA_CHECK_INCOMING, false);
        checkOutgoing = intent.getBooleanExtra(EXTRA_CHECK_OUTGOING, false);
        checkEas = intent.getBooleanExtra(EXTRA_CHECK_EAS, false);

        retryActivation = intent.getBooleanExtra(EXTRA_RETRY_ACTIVATION, false);
        isSetup = intent.getBooleanExtra(EXTRA_IS_SETUP, false);

        boolean isPending = intent.getBooleanExtra(EXTRA_IS_PENDING, false);
        // Both are null for the activation-only start methods, which put neither extra.
        serviceType = (ServiceType) intent.getSerializableExtra(EXTRA_SERVICE_TYPE);
        setupType = (SetupType) intent.getSerializableExtra(EXTRA_SETUP_TYPE);

        viewFlipper = (ViewFlipper) findViewById(R.id.activationViewAnimator);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));

        findViewById(R.id.goto_inbox_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSuccessfully();
            }
        });
        // Starts the auth window; completeActivationWithAppId and retryAuthCheck move it forward
        // later.
        lastAuthTime = new DateTime().getMillis();

        if (retryActivation) {
            if (isPending) {
                try {
                    String jsonPending = getIntent().getStringExtra(EXTRA_PENDING_APP_ID_BUNDLE);
                    appIdBundle = bundleSerializer.fromJson(jsonPending, AppIdBundle.class);
                    // Enables the auth-email search, so onStart then calls locateAppAuthEmail with
                    // the bundle just parsed.
                    completeActivationWithAppId();
                } catch (IOException e) {
                    CrashReporter.getInstance().logException(e);
                    //The pending bundle can't be read, register again.
                    appIdBundle = null;
                    registering = true;
                }
            } else {
                ((TextView) findViewById(R.id.activating_title)).setText(R.string.reactivating_pelmetia);
                // The registration is only flagged here; onStart sends it after the spice managers
                // have started.
                registering = true;
            }
        } else {
            // Fresh start: the checks run on a background thread, and activation follows from that
            // thread if nothing failed.
            runCheckSequence();
        }

        // Runs after the path above, so a bundle saved by a previous instance replaces one just
        // parsed from the intent.
        if (icicle != null) {
            appIdBundle = (AppIdBundle) icicle.getSerializable("pendingAppIdBundle");
        }
    }

    /**
     * Locks the screen to the orientation it had at creation while still letting the sensor flip
     * it by 180 degrees, so the device cannot switch between portrait and landscape during the
     * process.
     */
    private void configureOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration, locate and verify requests run only while these managers are started,
        // between here and onStop.
        accountSpiceManager.start(this);
        uncachedSpiceManager.start(this);

        // registering stays true from startActivation until a RegistrationListener callback clears
        // it, and onCreate sets it to have the first registration sent here. If it is set, the
        // registration is sent (again) on the just-started spice managers.
        if (registering) {
            startActivation();
        }

        //Add controller listener only when looking for auth email
        if (userSettingsManager.isSearchEnabled()) {
            // Both steps run on every start while searching, so returning to the activity sends a
            // fresh locate request.
            controller.addListener(controllerListener);
            locateAppAuthEmail();
        }
    }

    @Override
    protected void onStop() {
        // Detaching the listener stops sync completions from sending locate requests while the
        // activity is stopped; onStart adds it again if the search is still enabled.
        controller.removeListener(controllerListener);
        accountSpiceManager.shouldStop();
        uncachedSpiceManager.shouldStop();

        super.onStop();
    }


    @Override
    public void onDestroy() {
        // These flags make the check thread return at its next checkpoint; removing callbacks
        // drops pending status messages, delayed locate retries and slide rotations.
        destroyed = true;
        cancelRequested = true;
        handler.removeCallbacksAndMessages(null);
        slideRotator.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Common failure exit: deletes the account when isSetup, turns off the auth-email search so
     * later starts do not locate again, and returns resultCode with data to the caller. It is
     * called from the check thread as well as from main-thread callbacks.
     */
    private void finishWithResult(int resultCode, Intent data) {

        if (isSetup) {
            //Delete the account created during setup
            controller.deleteAccount(account);
        }

        userSettingsManager.setSearchEnabled(false);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the live queue to the recreated instance, so a decision pushed after rotation
        // reaches the thread that is blocked on it.
        return resultQueue;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentSlideIndex", slideRotator.getSlide());
        outState.putSerializable("pendingAppIdBundle", appIdBundle);
        // The uuid lets onRestoreInstanceState reload the account; the bundle is read back in
        // onCreate.
        outState.putString("accountUuid", account.getUuid());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring a slide past the first one also restarts auto-rotation. This runs after
        // onCreate, so account and settings are reloaded from the saved uuid.
        slideRotator.setSlide(savedInstanceState.getInt("currentSlideIndex"));
        String accountName = savedInstanceState.getString("accountUuid");
        Preferences settings = Preferences.getPreferences(this);
        account = settings.getAccount(accountName);
        accountInfo = settingsRepository.loadSettings(account.getUuid());
    }

    /**
     * Asks for confirmation before the activation is cancelled via the system back key.
     */
    @Override
    public void onBackPressed() {
        showCancelActivationDialog();
    }


    /**
     * Each stage sets configStage first, so a failure is recorded against the stage that was
     * running. The cancel and destroyed flags are polled between stages: a destroyed activity
     * returns silently, a cancelled one finishes with USER_CANCELED. Each caught exception maps to
     * a REASON string, and activation starts only when nothing has finished the activity.
     */
    private void runCheckSequence() {
        new Thread() {
            @Override
            public void run() {
                // Background priority keeps the blocking network checks from competing with the UI
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Stage configStage = Stage.INITIAL;
                try {
                    if (destroyed) {
                        return;
                    }

                    if (cancelRequested) {
                        finishWithResult(RESULT_CANCELED, buildResultIntent("USER_CANCELED"));
                        return;
                    }

                    Context context = getApplicationContext();

                    if (checkIncoming) {
                        controller.checkIncomingServer(account);
                    }
                    if (checkOutgoing) {
                        controller.checkOutgoingServer(account);
                    }

                    if (checkIncoming) {
                        configStage = Stage.CHECK_INCOMING;
                        showStatusMessage(R.string.account_setup_check_settings_check_incoming_msg);
                        controller.checkIncomingServer(account);

                        // Requests a server-settings check and an inbox sync on the controller,
                        // then records the incoming stage as successful.
                        requestIncomingCheck();
                        startSync();
                        recordConfigAttempt(configStage, ConfigurationResult.SUCCESS);
                    }

                    if (destroyed) {
                        return;
                    }

                    if (cancelRequested) {
                        finishWithResult(RESULT_CANCELED, buildResultIntent("USER_CANCELED"));
                        return;
                    }

                    if (checkOutgoing) {
                        configStage = Stage.CHECK_OUTGOING;
                        showStatusMessage(R.string.account_setup_check_settings_check_outgoing_msg);
                        controller.checkOutgoingServer(account);
                        recordConfigAttempt(configStage, ConfigurationResult.SUCCESS);
                    }

                    //Only track configuration events if both checks are OK and we're not doing EAS
                    if (checkIncoming && checkOutgoing) {
                        trackImapLoginSuccess();
                    }

                    if (destroyed) {
                        return;
                    }
                    if (cancelRequested) {
                        finishWithResult(RESULT_CANCELED, buildResultIntent("USER_CANCELED"));
                        return;
                    }
                    // The Exchange path is recorded under the incoming stage, so its failures
                    // appear as incoming configuration attempts. This step can block on user
                    // decisions through resultQueue.
                    if (checkEas) {
                        configStage = Stage.CHECK_INCOMING;
                        checkDeviceSecurity();
                        recordConfigAttempt(configStage, ConfigurationResult.SUCCESS);
                        trackExchangeLoginSuccess();

                    }
                    // Both incoming paths need a local outbox; the folder is created if missing
                    // and reset to visible.
                    if (checkIncoming || checkEas) {
                        ensureOutboxFolder();
                    }

                    // Persists changes made during the checks, including the name set by
                    // saveAccountName on the Exchange path.
                    preferences.saveAccount(account);

                } catch (UserCanceledException uce) {
                    recordConfigAttempt(configStage, ConfigurationResult.USER_CANCELED);
                    finishWithResult(RESULT_CANCELED, buildResultIntent("USER_CANCELED"));

                } catch (ChangePasswordFailedException cpfe) {
                    recordConfigAttempt(configStage, ConfigurationResult.CHANGE_PASSWORD_FAILED, cpfe);
                    policyManager.reset();
                    finishWithResult(RESULT_CANCELED, buildResultIntent("PASSWORD_INSUFFICIENT"));

                } catch (DeviceEncryptionFailedException defe) {
                    recordConfigAttempt(configStage, ConfigurationResult.DEVICE_ENCRYPTION_FAILED, defe);
                    policyManager.reset();
                    finishWithResult(RESULT_CANCELED, buildResultIntent("DEVICE_NOT_ENCRYPTED"));

                } catch (PolicyException policyException) {
                    // Policy failures are tracked as their own event and return the list of
                    // unsupported policies, without the pending bundle.
                    trackUnsupportedPolicy(policyException.getPolicy());
                    finishWithResult(RESULT_CANCELED, buildUnsupportedPolicyIntent(policyException));

                } catch (AccessDeniedException ade) {
                    recordConfigAttempt(configStage, ConfigurationResult.ACCESS_DENIED, ade);
                    finishWithResult(RESULT_CANCELED, buildResultIntent("ACCESS_DENIED"));
                } catch (com.melletix.k9.mail.AuthenticationFailedException afe) {
                    recordConfigAttempt(configStage, ConfigurationResult.AUTHENTICATION_FAILED);
                    Timber.e(afe, "Error while testing settings");
                    // For example, an authentication error whose cause message contains the
                    // application-specific password phrase returns 2FACTOR_LOGIN_ENABLED rather
                    // than INVALID_LOGIN.
                    if (isAppPasswordRequired(afe)) {
                        finishWithResult(RESULT_CANCELED, buildResultIntent("2FACTOR_LOGIN_ENABLED"));
                    } else {
                        Intent resultIntent = buildResultIntent("INVALID_LOGIN");
                        finishWithResult(RESULT_CANCELED, resultIntent);
                    }
                } catch (CertificateValidationException cve) {
                    recordConfigAttempt(configStage, ConfigurationResult.UNTRUSTED_CERTIFICATE, cve);
                    Timber.e(cve, "Error while testing settings");
                    finishWithResult(RESULT_CANCELED, buildResultIntent("LOST_CONNECTION"));
                } catch (Exception e) {
                    recordConfigAttempt(configStage, ConfigurationResult.UNKNOWN_ERROR, e);
                    CrashReporter.getInstance().logException("Error while testing settings", e);
                    finishWithResult(RESULT_CANCELED, buildResultIntent("SERVER_CONNECTION"));
                }
                // Every catch above calls finish, so isFinishing is true after any caught failure
                // and activation is skipped; a return from inside the try leaves run before
                // reaching this.
                if (!isFinishing()) {
                    try {
                        // Runs on the check thread and only queues the registration request, whose
                        // result arrives in RegistrationListener.
                        startActivation();
                    } catch (Exception e) {
                        trackActivationFailure(ActivationFailure.UNKNOWN, e);
                        CrashReporter.getInstance().logException("Error while activating account", e);
                        finishWithResult(RESULT_CANCELED, buildResultIntent("ACTIVATION_FAILED"));
                    }
                }
            }
        }.start();
    }

    /**
     * Overload without detail; the Exception overload below passes the exception's message, which
     * may be null, as the event detail.
     */
    private void recordConfigAttempt(Stage configStage, ConfigurationResult failureReason) {
        recordConfigAttempt(configStage, failureReason, (String) null);
    }

    private void recordConfigAttempt(Stage configStage,
                                     ConfigurationResult failureReason, Exception e) {
        recordConfigAttempt(configStage, failureReason, e.getMessage());

    }

    private void recordConfigAttempt(Stage configStage,
                                     ConfigurationResult failureReason, String exception) {
        // Only the two check stages produce an event, so a failure while configStage is still
        // INITIAL is not recorded. The event type follows the stage, and the setup counts as
        // automatic only for SetupType.AUTOMATIC.
        if (configStage == Stage.CHECK_INCOMING || configStage == Stage.CHECK_OUTGOING) {
            boolean isAutomatic = setupType == SetupType.AUTOMATIC;
            ConfigurationType configType = configStage == Stage.CHECK_INCOMING ? ConfigurationType.INCOMING : ConfigurationType.OUTGOING;
            trackEvent(new ConfigurationAttemptEvent(
                    account, configType, isAutomatic, failureReason, exception));
        }
    }

    private void trackUnsupportedPolicy(Policy policy) {
        boolean isAutomatic = setupType == SetupType.AUTOMATIC;
        trackEvent(new UnsupportedPolicyEvent(account, isAutomatic, policy));
    }

    private void trackImapLoginSuccess() {
        trackEvent(new ImapLoginSuccessEvent(serviceType, setupType, account));
    }

    private void trackExchangeLoginSuccess() {
        // The success event carries the policy that policyManager holds after validation, together
        // with the account settings.
        Policy policy = policyManager.getPolicy();
        trackEvent(new ExchangeLoginSuccessEvent(setupType, account, accountInfo, policy));
    }

    private void trackActivationFailure(ActivationFailure failureReason, Exception e) {
        trackEvent(new ActivationFailureEvent(
                account, failureReason, e.getMessage()));
    }
    private void trackActivationFailure(ActivationFailure failureReason, String message) {
        trackEvent(new ActivationFailureEvent(
                account, failureReason, message));
    }

    /**
     * Which check was running when a result is recorded; INITIAL means no check stage had started.
     */
    private enum Stage {
        INITIAL,
        CHECK_INCOMING,
        CHECK_OUTGOING
    }

    /**
     * Only the message of the direct cause is searched, so the phrase on the outer exception or on
     * deeper causes is not seen; a missing cause or message gives false.
     */
    private boolean isAppPasswordRequired(AuthenticationFailedException err) {
        Throwable inner = err.getCause();
        if (inner != null) {
            String msg = inner.getMessage();
            if (msg != null) {
                return msg.contains("Application-specific password");
            }
        }
        return false;
    }

    /**
     * Runs on the check thread because each policy step blocks on resultQueue. validate throws on
     * failure; when device admin is required the order is consent dialog, admin grant, then
     * password and encryption, each throwing its own exception on refusal. Afterwards it waits for
     * the account sync, renames the account to its email, and syncs the inbox synchronously for
     * Google accounts.
     */
    private void checkDeviceSecurity() throws MessagingException {
        Context context = getApplicationContext();
        AccountValidator validator = buildEasValidator();
        validator.validate();
        if (policyManager.isDeviceAdminRequired()) {
            awaitAdminConsent();
            requestDeviceAdmin();
            // Records the request right after the grant, before password and encryption compliance
            // are checked.
            policyManager.setDeviceAdminRequested();
            if (!policyManager.isPasswordCompliant()) {
                requestPasswordChange();
            }
            if (policyManager.isEncryptionRequired()) {
                requestEncryption();
            }
        }
        ControllerUtilKt.waitForAccountSync(controller, account);
        saveAccountName();
        if (accountInfo.isGoogleAccount()) {
            syncInboxBlocking();
        }

    }

    /**
     * Shows the security summary on the UI thread, then blocks until one of the dialog's buttons
     * offers true or false; false becomes UserCanceledException, which the check thread reports as
     * USER_CANCELED.
     */
    private void awaitAdminConsent() throws MessagingException {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(DIALOG_CONFIRM_SECURITY);
            }
        });
        try {
            boolean decision = resultQueue.take();
            if (!decision) {
                throw new UserCanceledException("User canceled");
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }

    /**
     * Opens the system screen to activate PolicyAdmin; request code 2 makes onActivityResult push
     * whether the screen returned RESULT_OK.
     */
    private void requestDeviceAdmin() throws MessagingException {

        ComponentName deviceAdmin = new ComponentName(this, PolicyAdmin.class);
        String explain = getString(R.string.account_security_policy_explanation);
        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explain);
        startActivityForResult(i, 2);
        try {
            boolean decision = resultQueue.take();
            if (!decision) {
                throw new UserCanceledException("User didn't allow adding device administrator");
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }


    /**
     * Request code 3: onActivityResult pushes the compliance state after the screen returns and
     * ignores its result code, so the check continues only when the password now complies.
     */
    private void requestPasswordChange() throws MessagingException {
        Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivityForResult(i, 3);
        try {
            boolean decision = resultQueue.take();
            if (!decision) {
                throw new ChangePasswordFailedException();
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }

    /**
     * Request code 4: the pushed answer is true only when the policy no longer requires encryption
     * after the screen returns.
     */
    private void requestEncryption() throws MessagingException {
        Intent i = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        startActivityForResult(i, 4);

        try {
            boolean decision = resultQueue.take();
            if (!decision) {
                throw new DeviceEncryptionFailedException();
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }

    /**
     * Username and password come from the query parameters of the incoming store URI, and the
     * server host from its host. A missing parameter comes back as null.
     */
    private AccountValidator buildEasValidator() {
        String emailAddress = account.getName();
        Uri incomingUri = Uri.parse(account.getStoreUri());
        String username = incomingUri.getQueryParameter("username");
        String password = incomingUri.getQueryParameter("password");
        String serverHost = incomingUri.getHost();
        boolean forceProvisionCommand = accountInfo.isForceProvisionCommand();
        String deviceId = deviceIdStore.getDeviceId();
        return new AccountValidator(
                getApplicationContext(), policyManager, emailAddress, username, password,
                serverHost, deviceId, forceProvisionCommand);
    }

    /**
     * Sets the account name to the email address.
     */
    private void saveAccountName() {
        String emailAddress = account.getEmail();
        account.setName(emailAddress);
    }

    /**
     * Callable from any thread: the update is posted to the main-thread handler and skipped once
     * the activity is destroyed.
     */
    private void showStatusMessage(final int messageId) {
        handler.post(new Runnable() {
            public void run() {
                if (!destroyed) {
                    messageView.setText(getString(messageId));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns the three policy screens' returns into a decision for the waiting check thread;
        // other request codes are ignored.
        switch (requestCode) {
            case 2:
                boolean decision = resultCode == RESULT_OK;
                resultQueue.push(decision);
                break;
            case 3:
                decision = policyManager.isPasswordCompliant();
                resultQueue.push(decision);
                break;
            case 4:
                decision = !policyManager.isEncryptionRequired();
                resultQueue.push(decision);
                break;
        }
    }

    /**
     * Only sets the flag; the check thread finishes with USER_CANCELED at its next checkpoint, and
     * a check already running continues until it returns.
     */
    private void cancelCheck() {
        cancelRequested = true;
        showStatusMessage(R.string.account_setup_check_settings_canceling_msg);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                cancelCheck();
                break;
        }
    }

    private void assignAppId(String appId) {
        // The repository returns the updated settings, so the field is replaced to keep later
        // reads current.
        accountInfo = settingsRepository.setAppId(accountInfo, appId);
    }

    private void setAccountActivated() {
        accountInfo = settingsRepository.setPelmetiaActivated(accountInfo, true);
    }

    private void enableAndShowAccount() {
        account.setEnabled(true);
        account.setVisible(true);
        preferences.saveAccount(account);
    }

    /**
     * Clears the client keys and requests a new AppId for the account's email. Setting registering
     * before the request lets onStart send it again if the activity stops and restarts before a
     * listener callback clears the flag.
     */
    private void startActivation() {

        trackEvent(new ActivationAttemptEvent(retryActivation));
        ClientKeyManager.create().clearKeys();
        registering = true;
        //Request an AppId for this account
        AppIdBundle bundle = AppIdBundle.createRegistrationBundle(account.getEmail());
        AppIdBundleRequest registerRequest = new AppIdBundleRequest(bundle);
        accountSpiceManager.execute(registerRequest, new RegistrationListener());
    }

    /*
    Stores the AppId and starts the search for the auth email.
    */
    private void completeActivationWithAppId() {
        assignAppId(appIdBundle.getAppId());
        // The search flag makes onStart locate again on each start; the listener turns each
        // finished inbox sync into a locate request; the timestamp restarts the 60-second window.
        userSettingsManager.setSearchEnabled(true);
        controller.addListener(controllerListener);
        lastAuthTime = new Date().getTime();
    }

    /**
     * Restarts the 60-second window and syncs the inbox; the listener's sync callback then sends
     * the next locate request.
     */
    private void retryAuthCheck() {
        lastAuthTime = new Date().getTime();
        startSync();
    }

    /**
     * Each failure reason carries the current AppId bundle as JSON under the same key
     * startPendingActivation uses, so the caller can resume without registering again.
     */
    private Intent buildResultIntent(String reason) {
        Intent result = new Intent();
        result.putExtra("REASON", reason);
        if (appIdBundle != null) {
            result.putExtra(EXTRA_PENDING_APP_ID_BUNDLE, bundleSerializer.toJson(appIdBundle));
        }
        return result;
    }

    private Intent buildUnsupportedPolicyIntent(PolicyException policyException) {
        Policy policy = policyException.getPolicy();

        Intent result = new Intent();
        result.putExtra("REASON", "UNSUPPORTED_POLICY");
        result.putExtra("UNSUPPORTED_POLICIES", toUnsupportedList(policy));
        return result;
    }


    /**
     * Copies the policy's unsupported entries into an ArrayList, which putExtra stores as a
     * Serializable.
     */
    private ArrayList<Policy.Unsupported> toUnsupportedList(Policy policy) {
        ArrayList<Policy.Unsupported> list = new ArrayList<>(policy.unsupportedPolicies);
        return list;
    }

    /**
     * For example, lastAuthTime set 61000 ms ago gives 61000 > 60000, so the timeout dialog shows;
     * at 45000 ms the locate is retried instead.
     */
    private boolean isAuthTimedOut() {
        long difference = new DateTime().getMillis() - lastAuthTime;
        Log.d("ACCOUNT SETTINGS", "Authorization timeout: " + Long.toString(difference));
        return difference > 60000;
    }


    private void requestIncomingCheck() {
        controller.checkServerSettings(account, true, null);
    }

    private void startSync() {
        // Asynchronous inbox sync; its completion reaches MailboxSyncListener, which then sends a
        // locate request.
        syncController.syncFolder(this.account, account.getInboxFolderName());
    }

    private void syncInboxBlocking() {
        // Blocks the calling check thread until the inbox sync finishes.
        syncController.syncFolderBlocking(account, account.getInboxFolderName());
    }

    private void startFullSync() {
        // Mailbox synchronization through the controller with no listener, used after a successful
        // activation.
        controller.synchronizeMailbox(account, account.getInboxFolderName(), (MessagingListener) null, (Folder) null);
    }

    /**
     * Waits 5000 ms and syncs the inbox again rather than locating directly, so the next locate
     * runs after fresh mail has been synced; onDestroy clears the pending retry.
     */
    private void retryLocateLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSync();
            }
        }, 5000);
    }

    /**
     * Sends a locate request for the authorization email that matches this AppId; without a bundle
     * or an account it only logs.
     */
    private void locateAppAuthEmail() {
        if (appIdBundle != null && account != null) {
            LocateAppAuthorizationRequest locateRequest =
                    new LocateAppAuthorizationRequest(getApplicationContext(), account, appIdBundle);
            uncachedSpiceManager.execute(locateRequest, new LocateListener());
        } else {
            Timber.e("Trying to locateAppAuthEmail but pendingAppIdBundle=" +
                    appIdBundle + " account=" + account);
        }
    }

    /**
     * Any ConnectivityChangeEvent that arrives while offline ends the activity with LOST_CONNECTION.
     */
    public void onEventMainThread(ConnectivityChangeEvent event) {
        if (!Utility.hasConnectivity(getApplicationContext())) {
            finishWithResult(RESULT_CANCELED, buildResultIntent("LOST_CONNECTION"));
        }
    }

    /**
     * Advances the activation slides every 3000 ms on the main thread; the class is both the
     * Handler and the Runnable it posts, and onDestroy clears its queue.
     */
    final class SlideRotator extends Handler implements Runnable {
        /**
         * Set once rotation starts and never cleared, so startAutoRotate posts at most one chain
         * per instance.
         */
        boolean rotating = false;

        /**
         * Used on restore: a saved position past the first slide resumes rotation from there.
         */
        public void setSlide(int position) {
            viewFlipper.setDisplayedChild(position);
            if (position > 0 && !rotating) {
                startAutoRotate();
            }
        }

        public int getSlide() {
            return viewFlipper.getDisplayedChild();
        }

        public void startAutoRotate() {
            if (!rotating) {
                rotating = true;
                //Wait after any transition
                postDelayed(this, 3000);
            }
        }


        @Override
        public void run() {
            // Stops posting at the last child. For example, with four children, slides 1, 2 and 3
            // appear at 3, 6 and 9 seconds, and then rotation ends.
            if (viewFlipper.getDisplayedChild() != (viewFlipper.getChildCount() - 1)) {
                viewFlipper.showNext();
                //Wait after any transition
                postDelayed(this, 3000);
            }
        }
    }

    /**
     * Builds a new dialog only when none is showing. Confirming finishes with
     * USER_CANCEL_ACTIVATION through finishWithResult; the negative button only dismisses.
     */
    private void showCancelActivationDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activation_in_progress_dialog_cancel_title))
                    .setMessage(getString(R.string.activation_in_progress_dialog_cancel_message))
                    .setCancelable(true)
                    .setNegativeButton(R.string.activation_in_progress_dialog_negative_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissCancelDialog();
                                }
                            })
                    .setPositiveButton(R.string.activation_in_progress_dialog_positive_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishWithResult(RESULT_CANCELED, buildResultIntent("USER_CANCEL_ACTIVATION"));
                                }
                            })
                    .create();
            progressDialog.show();
        }
    }

    private void dismissCancelDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_SECURITY:
                dialog = buildSecurityDialog();
                break;

            case DIALOG_AUTH_TIMEOUT:
                dialog = buildAuthTimeoutDialog();
                break;
        }
        return dialog;
    }

    /**
     * The continue and cancel actions offer true or false to resultQueue, releasing the check
     * thread blocked in awaitAdminConsent.
     */
    private Dialog buildSecurityDialog() {
        Policy security = policyManager.getPolicy();
        Dialog secDialog = ConfirmDialogHelper.showConfirmDialog(this, DIALOG_CONFIRM_SECURITY,
                R.string.dialog_security_administration_title,

                getString(R.string.dialog_security_administration_accept_message,
                        PolicySummary.create(this).describe(security)),

                R.string.continue_action, R.string.cancel_action,

                new Runnable() {
                    @Override
                    public void run() {
                        resultQueue.offer(true);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        resultQueue.offer(false);
                    }
                }
        );
        return secDialog;
    }

    /**
     * Start over and cancelling with back both finish with ACCOUNT_DELETED, which deletes the
     * account only when isSetup; check again restarts the 60-second window and the sync; contact
     * support opens a web page.
     */
    private Dialog buildAuthTimeoutDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_auth_timeout_title)
                .setMessage(R.string.dialog_auth_timeout_message)
                .setNegativeButton(R.string.auth_timeout_startover_action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithResult(RESULT_CANCELED, buildResultIntent("ACCOUNT_DELETED"));
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(R.string.auth_timeout_contact_support
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openContactSupport();
                            }
                        })
                .setPositiveButton(R.string.auth_timeout_check_again_action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retryAuthCheck();
                                dialog.dismiss();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_CANCELED, buildResultIntent("ACCOUNT_DELETED"));
                    }
                }).create();

        return dialog;
    }

    private void openContactSupport() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/contact-us"));
        startActivity(intent);
    }

    /**
     * Returns RESULT_OK without the account deletion and search reset that finishWithResult
     * performs; reached from the inbox button and from a successful reactivation outside setup.
     */
    private void finishSuccessfully() {
        setResult(RESULT_OK);
        finish();
    }

    private void registrationFailed() {
        finishWithResult(RESULT_CANCELED, buildResultIntent("REGISTRATION_FAILED"));
    }

    private void showSyncFailure(String message) {

        // Carries the sync error text under errorMessage next to the SYNC_FAILED reason.
        Intent intent = buildResultIntent("SYNC_FAILED");
        intent.putExtra("errorMessage", message);
        finishWithResult(RESULT_CANCELED, intent);
    }

    private void ensureOutboxFolder() throws MessagingException {
        LocalStore store = DI.get(LocalStoreProvider.class).getLocalStore(account);
        ensureFolder(store, "K9MAIL_INTERNAL_OUTBOX", getString(R.string.special_mailbox_name_outbox));
    }

    /**
     * Creates the folder only if absent, then always applies the name, visibility and display
     * class, so an existing folder is reset to them as well.
     */
    private void ensureFolder(LocalStore store, String serverId, String name) throws MessagingException {
        LocalFolder folder = store.getFolder(serverId);
        if (!folder.exists()) {
            folder.create();
        }
        folder.setName(name);
        folder.setVisible(true);
        folder.setDisplayClass(Folder.FolderClass.NONE);
    }

    /**
     * Reacts only to the inbox; sync events for other folders are ignored.
     */
    private final class MailboxSyncListener extends SyncEventListener {
        @Override
        public void onMailboxSynchronized(Account account, String folder, int mode, int sinceCount) {
            Log.d("ACCOUNT SETTINGS", "synchronizeMailboxFinished");
            if (folder.equals(account.getInboxFolderName())) {
                locateAppAuthEmail();
            }
        }

        @Override
        public void onSyncError(Account account, String folder, final String message) {
            if (folder.equals(account.getInboxFolderName())) {
                // The failure exit is posted to the UI thread, and only inbox errors end the
                // activation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSyncFailure(message);
                    }
                });
            }
        }


    }

    /**
     * These MessagingException subclasses let the policy steps, which declare MessagingException,
     * signal specific refusals that runCheckSequence maps to their own REASON strings.
     */
    private static class UserCanceledException extends MessagingException {
        public UserCanceledException(String message) {
            super(message);
        }
    }

    private static class ChangePasswordFailedException extends MessagingException {
        public ChangePasswordFailedException() {
            super("Current password doesn't satisfy password policy");
        }
    }

    private static class DeviceEncryptionFailedException extends MessagingException {
        public DeviceEncryptionFailedException() {
            super("Device needs to be encrypted");
        }
    }

    /**
     * Handles the AppId registration sent by startActivation; both callbacks clear registering, so
     * onStart does not send it again.
     */
    final class RegistrationListener implements RequestListener<AppIdBundle> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.d("ACCOUNT SETTINGS", spiceException.getMessage());
            registering = false;
            trackActivationFailure(ActivationFailure.ACCOUNT_REGISTRATION_FAILED, spiceException);
            CrashReporter.getInstance().logException(spiceException);
            registrationFailed();
        }

        @Override
        public void onRequestSuccess(AppIdBundle appIdBundle) {
            registering = false;
            // For example, an AppId of 36 characters passes; null or any other length counts as a
            // failed registration.
            boolean valid = appIdBundle.getAppId() != null && appIdBundle.getAppId().length() == 36;
            if (!valid) {
                trackActivationFailure(ActivationFailure.ACCOUNT_REGISTRATION_FAILED, "Invalid AppIdBundle");
                registrationFailed();
            } else {
                // Qualified because the parameter shadows the field of the same name.
                CheckServerSettingsActivity.this.appIdBundle = appIdBundle;
                completeActivationWithAppId();
                AccountRefresher.refresh(getApplicationContext());
                // During setup the incoming server check runs again before the inbox sync that
                // leads to the first locate.
                if (isSetup) {
                    requestIncomingCheck();
                }
                startSync();
            }

        }
    }

    /**
     * Handles a locate request; a request failure ends the activity with SERVER_CONNECTION.
     */
    final class LocateListener implements RequestListener<LocateAppAuthorizationResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            CrashReporter.getInstance().logException(spiceException);
            finishWithResult(RESULT_CANCELED, buildResultIntent("SERVER_CONNECTION"));
        }

        @Override
        public void onRequestSuccess(LocateAppAuthorizationResponse response) {
            // Once the activation folder is found, later locate responses are ignored. The verify request
            // is therefore sent at most once per activity instance.
            if (activationFolder == null) {
                if (response.isSuccess()) {
                    activationFolder = response.getActivationFolder();
                    // Verification pairs the activation code from the located email with this
                    // bundle's AppId.
                    VerifyAppRequest verify = new VerifyAppRequest(response.getActivationCode(), appIdBundle.getAppId());
                    accountSpiceManager.execute(verify, new ActivationListener());
                } else if (!isAuthTimedOut()) {
                    retryLocateLater();
                } else {
                    // After the window has passed, the timeout dialog lets the user start over,
                    // contact support or check again.
                    showDialog(DIALOG_AUTH_TIMEOUT);
                }

            }
        }
    }

    /**
     * Handles the verification of the activation code; a request failure or a false answer ends
     * with ACTIVATION_FAILED.
     */
    final class ActivationListener implements RequestListener<Boolean> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            trackActivationFailure(ActivationFailure.ACCOUNT_ACTIVATION_FAILED, spiceException);
            CrashReporter.getInstance().logException(spiceException);
            finishWithResult(RESULT_CANCELED, buildResultIntent("ACTIVATION_FAILED"));
        }

        @Override
        public void onRequestSuccess(Boolean success) {
            // The search is disabled first, so onStart stops sending locate requests whatever the
            // outcome.
            userSettingsManager.setSearchEnabled(false);
            if (success) {
                setAccountActivated();
                // The bundle is marked active and stored before the remote bundle and settings are
                // fetched with the account's authorization header.
                appIdBundle.setState(ApiConstants.AccountStatuses.activeStatus);
                UserSettingsManager.storeAppIdBundle(appIdBundle);
                PelmetiaAuthorizationHeader authorizationHeader =
                        new PelmetiaAuthorizationHeader(account);
                userSettingsManager.fetchAppIdBundle(
                        authorizationHeader, accountInfo.isPelmetiaActivated());
                userSettingsManager.refreshSettingsAsync(
                        authorizationHeader, accountInfo.isPelmetiaActivated());
                // activationFolder is set by LocateListener before the verify request is sent, so it is
                // present here.
                controller.synchronizeMailbox(account, activationFolder.getServerId(), (MessagingListener) null, (Folder) null);
                startFullSync();
                trackEvent(new ActivationSuccessEvent());

                // A reactivation outside setup returns at once; otherwise the timeout dialog is
                // discarded, the account is enabled and shown, and the slides rotate until the
                // user taps the inbox button.
                if (retryActivation && !isSetup) {
                    finishSuccessfully();
                } else {
                    removeDialog(DIALOG_AUTH_TIMEOUT);
                    enableAndShowAccount();
                    slideRotator.startAutoRotate();

                }
            } else {
                finishWithResult(RESULT_CANCELED, buildResultIntent("ACTIVATION_FAILED"));
            }
        }
    }


}
