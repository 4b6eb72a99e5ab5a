/*
 * Runs the first-run account setup screen. The user picks Exchange, another provider, or a Google
 * account from the platform chooser. Provider registries load in the background while the login
 * form is filled in. An autodiscovery request then runs through a caching SpiceManager. A found
 * configuration fills a k9 Account and hands it to the navigator for server checks; a failed or
 * empty discovery falls back to the manual IMAP or EAS screens, which are started for a result.
 * onActivityResult either saves the account and opens its inbox, or turns the returned REASON
 * extra into error text, dialogs and analytics events. State survives recreation through the saved
 * Bundle and the retained registry pair.
 */
package com.pelmetia.mobile.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melletix.k9.DI;
import com.melletix.k9.EmailAddressValidator;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.BackendManager;
import com.melletix.k9.helper.SimpleTextWatcher;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.protocol.eas.Policy;
import com.melletix.pelmetia.k9.R;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pelmetia.mobile.ProviderConstants;
import com.pelmetia.mobile.account.AccountRemover;
import com.pelmetia.mobile.account.PelmetiaSettings;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.analytics.ActivationStorage;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.analytics.events.ActivationFailure;
import com.pelmetia.mobile.analytics.events.ActivationFailureEvent;
import com.pelmetia.mobile.analytics.events.ActivationInitiatedEvent;
import com.pelmetia.mobile.analytics.events.ClientErrorEvent;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent;
import com.pelmetia.mobile.analytics.events.LoginDisplayedEvent;
import com.pelmetia.mobile.analytics.events.ManualSetupDisplayedEvent;
import com.pelmetia.mobile.analytics.events.ServiceType;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.pelmetia.mobile.backends.EasUriBuilder;
import com.pelmetia.mobile.common.ActivityNavigator;
import com.pelmetia.mobile.common.AccountManagerKt;
import com.pelmetia.mobile.common.JsonUtils;
import com.pelmetia.mobile.common.activity.BaseActivity;
import com.pelmetia.mobile.common.fragments.ConfirmDialogFragment;
import com.pelmetia.mobile.common.fragments.MessageDialogFragment;
import com.pelmetia.mobile.common.robospice.MemoryCachingSpiceService;
import com.pelmetia.mobile.config.mailprovider.EasProviderRegistry;
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry;
import com.pelmetia.mobile.config.mailprovider.ProviderInfo;
import com.pelmetia.mobile.config2.AppConfig;
import com.pelmetia.mobile.config2.AppRestrictions;
import com.pelmetia.mobile.config2.EasConfig;
import com.pelmetia.mobile.config2.ImapConfig;
import com.pelmetia.mobile.config2.SmtpConfig;
import com.pelmetia.mobile.config2.UserConfig;
import com.pelmetia.mobile.deprecation.DeprecationDialogFragment;
import com.pelmetia.mobile.auth.AuthPreferences;
import com.pelmetia.mobile.permission.PermissionHelper;
import com.pelmetia.mobile.setup.eas.AutoDiscoverRequest;
import com.pelmetia.mobile.setup.eas.AutoDiscoverResult;
import com.pelmetia.mobile.setup.imap.discover.DiscoverRequest;
import com.pelmetia.mobile.setup.imap.discover.ImapSmtpDiscoveryResult;

import java.io.IOException;
import java.util.ArrayList;

import net.simonvt.messagebar.MessageBar;
import timber.log.Timber;

public class AccountCreationActivity extends BaseActivity implements MessageBar.OnMessageClickListener, TextWatcher,
        View.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * Each constant's ordinal is the managed-dialog id: showDialogType and dismissDialogType pass
     * ordinal(), and onCreateDialog and onPrepareDialog map an id back with values()[id].
     * Reordering the constants changes every id, so ids must only ever come from ordinal().
     */
    private enum Dialogs {
        SUGGESTION_AFTER_MULTIPLE_FAILURES,
        SUGGESTION_AFTER_MULTIPLE_GMAIL_FAILURES,
        SUGGESTION_AFTER_MULTIPLE_GOOGLE_EAS_FAILURES,
        GMAIL_TWO_STEP_VERIFICATION_NOTE,
        ACCOUNT_MANAGER_AUTHENTICATION_ERROR,
        OTHER_EMAIL_IS_GOOGLE_ACCOUNT,
        PROGRESS,
        CONFIRM_CANCEL,
        UNSUPPORTED_POLICY
    }

    /**
     * Loads both provider registries on a worker thread, then stores them on the main thread. Only
     * after that does isProvidersLoaded() turn true for the username check and the continue
     * buttons. SetupDataListener starts a new instance whether the network request succeeded or
     * failed.
     */
    class SetupDataLoaderTask extends AsyncTask<Void, Void, ProviderConfigs> {

        /**
         * Called from doInBackground, so it runs off the main thread. It reads only the
         * application context and touches no views.
         */
        protected ProviderConfigs buildSetupData(Void... params) {
            Context application = getApplicationContext();
            MailProviderRegistry imapProviders = MailProviderRegistry.load(application);
            EasProviderRegistry easProviders = EasProviderRegistry.load(application);
            return new ProviderConfigs(imapProviders, easProviders);
        }

        /**
         * Runs on the main thread through onPostExecute. The fields are assigned before the two
         * refresh calls so that both see loaded data. For example, an address typed while loading
         * was still under way has its spinner hidden here, and its username field is shown if the
         * domain needs one.
         */
        protected void applySetupData(ProviderConfigs configs) {
            mailProviderRegistry = configs.getImapProviderConfigs();
            easProviderRegistry = configs.getEasProviderConfigs();
            checkEmailAndShowUsername();
            updateContinueButtons();
        }

        @Override
        protected ProviderConfigs doInBackground(Void... args) {
            return this.buildSetupData(args);
        }

        @Override
        protected void onPostExecute(ProviderConfigs configs) {
            applySetupData(configs);

        }
    }

    /**
     * These three are resolved from DI in the constructor, before onCreate, so every lifecycle
     * callback can use them.
     */
    private final ActivityNavigator navigator;
    private final PelmetiaSettingsRepository settingsRepository;
    private final Preferences accountRepository;

    private EmailAddressValidator emailValidator = new EmailAddressValidator();

    private EditText fullNameEditText;
    private EditText emailEditText;
    private View emailProgress;
    private EditText usernameEditText;
    private View usernameContainer;
    private EditText passwordEditText;
    /**
     * The account being built. onImapDiscovered, populateAccount and setupManualImapAccount each
     * create it only when it is null, so retries reuse it. It is set back to null after a canceled
     * setup result that carries a REASON, and after request code 1 is canceled. Only its uuid goes
     * into saved state; onRestoreInstanceState reloads it from Preferences.
     */
    private com.melletix.k9.Account account;
    /**
     * Settings keyed by the account's uuid. Every repository setter returns the settings to keep,
     * so each result is assigned back here; a call whose result is dropped has no effect on this
     * field.
     */
    private PelmetiaSettings accountSettings;
    /**
     * Set by a USER_CANCEL_ACTIVATION result. Together with a non-null pendingAppIdBundle, it
     * makes onImapDiscovered resume the pending activation instead of checking server settings.
     */
    private boolean activationCancelled = false;
    /**
     * Parsed from JSON in a canceled result's extra, and kept in saved state under its own key.
     */
    private AppIdBundle pendingAppIdBundle = null;

    /**
     * Set by initAppConfig from the app restrictions. It supplies the prefilled name, email and
     * passwords, and it is passed to both discovery requests.
     */
    private AppConfig appConfig;

    private TextView errorText;

    private Button createAccountButton;
    private TextView manualSetupButton;

    private ViewFlipper benefitsFlipper;
    /**
     * The x position at ACTION_DOWN; onTouchEvent compares it with the ACTION_UP position to tell
     * the swipe direction.
     */
    private float touchDownX;

    /**
     * Used only for the provider setup request in loadProviderSettings. It is started in onStart
     * and asked to stop in onStop.
     */
    private SpiceManager uncachedSpiceManager;

    private AccountManager accountManager;

    private ViewGroup emailLoginForm;
    private View emailTypeSelection;

    /**
     * Counts INVALID_LOGIN results that came without a server message. handleInvalidLogin uses it
     * to pick the moment for a suggestion dialog. It is not saved, so it restarts at zero when the
     * activity is recreated.
     */
    private int failedLoginCount = 0;

    /**
     * Runs both discovery requests under the cache keys "locate_email_domain" and
     * "eas_auto_discover". cancelAutoDiscovery and stopAutoDiscovery address the requests by those
     * keys or by result class. onStart and onStop check isStarted() before starting or stopping
     * it.
     */
    private SpiceManager cachingSpiceManager;

    /**
     * Both stay null until SetupDataLoaderTask finishes or loadRetainedConfig restores them.
     * isProvidersLoaded requires both to be non-null, and onRetainCustomNonConfigurationInstance
     * carries them across configuration changes.
     */
    private MailProviderRegistry mailProviderRegistry;
    private EasProviderRegistry easProviderRegistry;
    /**
     * True from startLogin until a discovery listener calls stopDiscoveryAndProgress. It is saved,
     * so onPostCreate can restart the lookup in a recreated activity.
     */
    private boolean lookingForProviderSettings = false;

    /**
     * These two flags are passed to the analytics events and then cleared. Only the first
     * LoginDisplayedEvent and the first ManualSetupDisplayedEvent report true, and the flags
     * survive recreation through saved state.
     */
    private boolean firstLoginAttempt = true;
    private boolean firstManualLoginAttempt = true;
    /**
     * Null until logServiceSelected runs. It decides EAS versus IMAP discovery in startLogin, the
     * username rule in isEmailSupported, and which passwords fillFormFromDefaults prefills.
     */
    private ServiceType selectedServiceType = null;
    /**
     * Becomes MANUAL whenever a manual path runs. isAutomaticSetup treats null and every other
     * value as automatic.
     */
    private SetupType setupType = null;

    /**
     * Not saved. It only stops a repeated onStart within one instance from sending the provider
     * request a second time.
     */
    private boolean discoveryStarted = false;
    /**
     * isGoogleDomain comes from the IMAP discovery result and is saved. isGoogleEas comes from the
     * EAS result's isOAuth() and is not saved. Both decide which suggestion dialog
     * handleInvalidLogin shows.
     */
    private boolean isGoogleDomain;
    private boolean isGoogleEas;

    /**
     * A deferred INVALID_LOGIN result. A value of -1 in both codes means nothing is pending.
     * onPostResume replays the result once and then resets these fields.
     */
    private Intent pendingIntent;
    /**
     * Filled from an UNSUPPORTED_POLICY result and saved in state. applyUnsupportedPolicyMessage
     * reads it each time the dialog is shown.
     */
    private ArrayList<Policy.Unsupported> unsupportedPolicies;
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    /**
     * Holds the Google token and the account uuid. It supplies the store and transport URIs when
     * oauthWithGoogle is set.
     */
    private AuthPreferences oauthHelper;
    /**
     * Set by handleOAuthToken once a token arrives, and cleared by resetForm. When set,
     * onImapDiscovered takes its URIs from oauthHelper instead of from the discovery result.
     */
    private boolean oauthWithGoogle;
    /**
     * The chosen account while its consent screen is open. It is reused when request code 1993
     * returns OK.
     */
    private Account oauthAccount;

    private PermissionHelper permissionHelper;
    private MessageBar messageBar;

    /**
     * The dependencies and both spice managers are created here. The managers stay idle until
     * onStart starts them.
     */
    public AccountCreationActivity() {
        super();
        navigator = DI.get(ActivityNavigator.class);
        settingsRepository = DI.get(PelmetiaSettingsRepository.class);
        backendProvider = DI.get(BackendManager.class);
        uncachedSpiceManager = new SpiceManager(UncachedSpiceService.class);
        cachingSpiceManager = new SpiceManager(MemoryCachingSpiceService.class);
        permissionHelper = DI.get(PermissionHelper.class);
        accountRepository = DI.get(Preferences.class);
    }

    private BackendManager backendProvider;

    /**
     * FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK makes this activity the root of a fresh task
     * and removes the activities the task held. NEW_TASK also allows starting it from a
     * non-activity context.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, AccountCreationActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadRetainedConfig();
        restoreSetupTypes(savedInstanceState);
        setContentView(R.layout.account_creation);
        initViews();
        oauthHelper = new AuthPreferences(this);
        accountManager = AccountManager.get(this);

        boolean isFirstSetup = true;
        if (savedInstanceState != null) {
            isFirstSetup = false;
        }
        if (isFirstSetup) {
            ActivationStorage storage = ActivationStorage.getInstance(this);
            boolean isFirstActivation = storage.consumeFirstActivation();
            trackEvent(new ActivationInitiatedEvent(isFirstActivation));
        }
        // appConfig is read only later, by fillFormFromDefaults and the discovery requests, so
        // setting it at the end of onCreate is enough.
        initAppConfig();
        DeprecationDialogFragment.show(this);
    }

    private void initAppConfig() {
        AppRestrictions restrictions = AppRestrictions.create(this);
        this.appConfig = restrictions.getConfig();
    }

    /**
     * Takes back the registries handed over by onRetainCustomNonConfigurationInstance during a
     * configuration change. ensureSpiceStarted then finds them loaded and skips the network
     * request. On a first start the retained object is null and nothing changes.
     */
    private void loadRetainedConfig() {
        ProviderConfigPair configs = (ProviderConfigPair) getLastCustomNonConfigurationInstance();
        if (configs != null) {
            mailProviderRegistry = configs.getImapProviderConfigs();
            easProviderRegistry = configs.getEasProviderConfigs();
        }
    }

    /**
     * The transition makes the form's disappearing children vanish at once, while appearing
     * children wait 150 ms for the others to move. Every field except the email field uses this
     * activity's afterTextChanged, which calls updateContinueButtons. The email field first
     * re-evaluates the username field and then updates the buttons.
     */
    private void initViews() {
        emailTypeSelection = findViewById(R.id.email_type_selection);
        emailLoginForm = (ViewGroup) findViewById(R.id.email_login_form);
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(150);
        transition.setStartDelay(LayoutTransition.APPEARING, 150); //start delay for the APPEARING animation
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0); //no delay for the DISAPPEARING animation
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 150); //delay for the CHANGE_DISAPPEARING animation
        emailLoginForm.setLayoutTransition(transition);

        fullNameEditText = (EditText) findViewById(R.id.create_account_fullname_editText);
        fullNameEditText.addTextChangedListener(this);
        usernameContainer = findViewById(R.id.create_account_username_container);
        usernameEditText = (EditText) findViewById(R.id.create_account_username_editText);
        usernameEditText.addTextChangedListener(this);
        emailProgress = findViewById(R.id.create_account_email_progress);
        emailEditText = (EditText) findViewById(R.id.create_account_email_editText);
        emailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                checkEmailAndShowUsername();
                updateContinueButtons();
            }
        });
        passwordEditText = (EditText) findViewById(R.id.create_account_password_editText);
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An Enter key event or IME Done submits the form only while the create button is
                // enabled, that is, only when updateContinueButtons' checks pass. Returning false
                // leaves the event unconsumed.
                if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) && createAccountButton.isEnabled()) {
                    onCreateAccountClicked();
                }
                return false;
            }
        });

        // The create and manual setup buttons start disabled; updateContinueButtons is the only
        // place that enables them.
        createAccountButton = (Button) findViewById(R.id.create_account_btn);
        createAccountButton.setOnClickListener(this);
        createAccountButton.setEnabled(false);
        manualSetupButton = (TextView) findViewById(R.id.manual_setup_btn);
        manualSetupButton.setPaintFlags(manualSetupButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manualSetupButton.setOnClickListener(this);
        manualSetupButton.setEnabled(false);

        benefitsFlipper = (ViewFlipper) findViewById(R.id.benefits_flipper);
        // The benefit pages rotate every 6000 ms, that is, every 6 seconds. Swipes in onTouchEvent
        // can also move them.
        benefitsFlipper.setAutoStart(true);
        benefitsFlipper.setFlipInterval(6000);
        benefitsFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        benefitsFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        benefitsFlipper.startFlipping();

        errorText = (TextView) findViewById(R.id.create_account_error_text);
        errorText.setVisibility(View.GONE);

        Button oauthButton = (Button) findViewById(R.id.oauth_gmail_account_btn);
        oauthButton.setOnClickListener(this);
        oauthButton.setEnabled(true);

        Button exchangeButton = (Button) findViewById(R.id.exchange_account_btn);
        exchangeButton.setOnClickListener(this);

        Button otherButton = (Button) findViewById(R.id.other_email_account_btn);
        otherButton.setOnClickListener(this);

        // Clicks on the bar's action come back through onMessageClick.
        messageBar = new MessageBar(this);
        messageBar.setOnClickListener(this);
    }

    /**
     * An address without '@' hides the username field; "alice" is an example. With '@' but no
     * loaded registries, the spinner shows and the field is left as it is. Once the registries are
     * loaded, the spinner hides and the field shows only for domains that need a username.
     */
    private void checkEmailAndShowUsername() {
        String email = getEmailInput();
        if (!email.contains("@")) {
            hideUsernameField();
        } else {
            if (!isProvidersLoaded()) {
                emailProgress.setVisibility(View.VISIBLE);
            } else {
                emailProgress.setVisibility(View.GONE);
                if (isEmailSupported(email)) {
                    showUsernameField();
                } else {
                    hideUsernameField();
                }
            }
        }
    }

    /**
     * "Supported" here means the domain needs a separate username. For EXCHANGE the EAS registry
     * must have an entry with requireUsername. For OTHER the IMAP registry decides. Any other type
     * gives false. An input like "bob@" yields the domain "" from splitAddress.
     */
    private boolean isEmailSupported(String email) {
        boolean supported = false;
        String domain = getDomainPart(email);
        switch (selectedServiceType) {
            case EXCHANGE:
                ProviderInfo provider = easProviderRegistry.find(domain);
                if (provider != null && provider.requireUsername) {
                    supported = true;
                }
                break;
            case OTHER:
                supported = mailProviderRegistry.requiresUsername(domain);
                break;
            default:
                break;
        }
        return supported;
    }

    private boolean isUsernameVisible() {
        return usernameContainer.getVisibility() == View.VISIBLE;
    }

    private void showUsernameField() {
        usernameContainer.setVisibility(View.VISIBLE);
    }

    private void hideUsernameField() {
        usernameContainer.setVisibility(View.GONE);
    }

    /**
     * Re-checks the buttons each time the screen returns, since the fields or the registries may
     * have changed while it was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateContinueButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        uncachedSpiceManager.start(this);
        ensureSpiceStarted();
        if (!cachingSpiceManager.isStarted()) {
            cachingSpiceManager.start(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (lookingForProviderSettings) {
            startLogin();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        uncachedSpiceManager.shouldStop();
        if (cachingSpiceManager.isStarted()) {
            cachingSpiceManager.shouldStop();
        }
    }

    @Override
    public void onBackPressed() {
        if (emailLoginForm.isShown()) {
            showLoginForm(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ProviderConfigPair configs = new ProviderConfigPair(mailProviderRegistry, easProviderRegistry);
        return configs;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putBoolean("isGoogleDomain", isGoogleDomain);
            outState.putSerializable("pendingAppIdBundle", pendingAppIdBundle);
            outState.putBoolean("com.melletix.pelmetia.k9.AccountSetupBasics.loginFormShown", isLoginFormShown());
            outState.putBoolean("lookingForProviderSettings", lookingForProviderSettings);
            outState.putBoolean("firstLoginAttempt", firstLoginAttempt);
            outState.putBoolean("firstManualLoginAttempt", firstManualLoginAttempt);
            outState.putSerializable("selectedServiceType", selectedServiceType);
            outState.putSerializable("setupType", setupType);
            if (account != null) {
                outState.putString("accountUuid", account.getUuid());
            }
            outState.putBoolean("OAuthWithGoogle", oauthWithGoogle);
            outState.putSerializable("unsupportedPolicies", unsupportedPolicies);
        } catch (Exception e) {
            CrashReporter.getInstance().logException("Failed to add object to saveInstance Bundle", e);
        }
    }

    /**
     * Bundle.getSerializable returns null for a missing key, so an old bundle leaves both types
     * null.
     */
    private void restoreSetupTypes(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedServiceType = (ServiceType) savedInstanceState.getSerializable("selectedServiceType");
            setupType = (SetupType) savedInstanceState.getSerializable("setupType");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            isGoogleDomain = savedInstanceState.getBoolean("isGoogleDomain");
            pendingAppIdBundle = (AppIdBundle) savedInstanceState.getSerializable("pendingAppIdBundle");

            showLoginForm(savedInstanceState.getBoolean("com.melletix.pelmetia.k9.AccountSetupBasics.loginFormShown"));

            firstLoginAttempt = savedInstanceState.getBoolean("firstLoginAttempt");
            firstManualLoginAttempt = savedInstanceState.getBoolean("firstManualLoginAttempt");

            lookingForProviderSettings = savedInstanceState.getBoolean("lookingForProviderSettings");
            String accountUuid = savedInstanceState.getString("accountUuid");
            if (accountUuid != null) {
                account = Preferences.getPreferences(this).getAccount(accountUuid);
                accountSettings = settingsRepository.loadSettings(accountUuid);
            }
            oauthWithGoogle = savedInstanceState.getBoolean("OAuthWithGoogle");
            unsupportedPolicies =
                    (ArrayList<Policy.Unsupported>) savedInstanceState.getSerializable("unsupportedPolicies");
        } catch (Exception e) {
            CrashReporter.getInstance().logException("Failed to restore object from saveInstance Bundle", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The chooser returns only an account name. The Account object is looked up among the
            // "com.google" accounts on the device, and if no match is found the problem is
            // reported.
            if (requestCode == 201) {
                String selectedAccountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Account commonGoogleKeyAccount = AccountManagerKt.findAccountByName(
                        accountManager,
                        "com.google",
                        selectedAccountEmail);

                if (commonGoogleKeyAccount != null) {
                    onAccountSelected(commonGoogleKeyAccount);
                } else {
                    CrashReporter.getInstance().logException(
                            "Can't find selected account",
                            new RuntimeException());
                }
            } else if (requestCode == 1993) {
                // Consent was granted, so onAccountSelected asks for the token again for the same
                // account.
                onAccountSelected(oauthAccount);
            } else {
                // Any other successful result finishes setup: the account goes to the repository,
                // the navigator opens its inbox, and this screen ends.
                account.setDescription(account.getEmail());
                accountRepository.saveAccount(account);
                navigator.openInbox(this, account);
                finish();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Request code 1 is the one passed by setupManualEasAccount and setupManualImapAccount.
            if (requestCode == 1) {
                // The draft account is removed from storage and both fields are cleared. The next
                // attempt therefore creates a new account through newAccount.
                DI.get(AccountRemover.class).removeAccount(account);
                account = null;
                accountSettings = null;
            }

            // REASON holds one string, so at most one of the branches below matches. The account
            // and its settings are dropped at the end for every reason.
            if (data != null && data.getStringExtra("REASON") != null) {
                String intentExtra = data.getStringExtra("REASON");
                if (data.getStringExtra("pendingAppIdBundle") != null) {
                    try {
                        // A parse failure is reported, and pendingAppIdBundle keeps its earlier
                        // value.
                        pendingAppIdBundle = JsonUtils.fromJson(
                                data.getStringExtra("pendingAppIdBundle"),
                                AppIdBundle.class);
                    } catch (Exception e) {
                        CrashReporter.getInstance().logException(e);
                    }
                }

                // show the 2FA message for all 2FA enabled state accounts
                if ("2FACTOR_LOGIN_ENABLED".equals(intentExtra)) {
                    showDialogType(Dialogs.GMAIL_TWO_STEP_VERIFICATION_NOTE);
                    showErrorResource(R.string.create_account_2factor_error);
                    trackEvent(new ConfigurationAttemptEvent(
                            account,
                            ConfigurationAttemptEvent.ConfigurationType.AUTOMATIC,
                            isAutomaticSetup(),
                            ConfigurationAttemptEvent.ConfigurationResult.APP_SPECIFIC_PASSWORD_REQUIRED));

                }
                // This result is not handled here. It is stored and replayed from onPostResume,
                // once the activity and its fragments have resumed, because handleInvalidLogin may
                // show a dialog fragment.
                if ("INVALID_LOGIN".equals(intentExtra)) {
                    pendingRequestCode = requestCode;
                    this.pendingResultCode = resultCode;
                    this.pendingIntent = data;
                }
                if ("LOST_CONNECTION".equals(intentExtra)) {
                    showMessageBar(getString(R.string.message_bar_no_network));
                    showErrorResource(R.string.message_bar_no_network);
                    trackEvent(new ConfigurationAttemptEvent(
                            account,
                            ConfigurationAttemptEvent.ConfigurationType.AUTOMATIC,
                            isAutomaticSetup(),
                            ConfigurationAttemptEvent.ConfigurationResult.CONNECTION_FAILURE));
                }
                if ("USER_CANCELED".equals(intentExtra)) {
                    showMessageBar(getString(R.string.message_bar_user_canceled));
                    showErrorResource(R.string.message_bar_user_canceled);
                }
                if ("USER_CANCEL_ACTIVATION".equals(intentExtra)) {
                    activationCancelled = true;
                    showMessageBar(getString(R.string.message_bar_user_canceled));
                    showErrorResource(R.string.message_bar_user_canceled);
                }
                if ("SERVER_CONNECTION".equals(intentExtra)) {
                    showMessageBar(getString(R.string.message_bar_server_connection));
                    showErrorResource(R.string.message_bar_server_connection);
                    trackEvent(new ConfigurationAttemptEvent(
                            account,
                            ConfigurationAttemptEvent.ConfigurationType.AUTOMATIC,
                            isAutomaticSetup(),
                            ConfigurationAttemptEvent.ConfigurationResult.CONNECTION_FAILURE));
                }
                // The list is stored before the dialog is shown because onPrepareDialog reads it
                // from the field when it builds the message.
                if ("UNSUPPORTED_POLICY".equals(intentExtra)) {
                    unsupportedPolicies = (ArrayList<Policy.Unsupported>) data
                            .getSerializableExtra("UNSUPPORTED_POLICIES");
                    showDialogType(Dialogs.UNSUPPORTED_POLICY);
                }
                if ("PASSWORD_INSUFFICIENT".equals(intentExtra)) {
                    showMessageBar(getString(R.string.message_bar_password_insufficient));
                    showErrorResource(R.string.error_message_password_insufficient);
                }
                if ("ACCESS_DENIED".equals(intentExtra)) {
                    showErrorResource(R.string.error_message_access_denied);
                }
                // This chain is separate from the if statements above, but because REASON holds
                // one value, at most one branch of it runs.
                if ("DEVICE_NOT_ENCRYPTED".equals(intentExtra)) {
                    showErrorResource(R.string.error_message_device_encryption_required);
                } else if ("ACCOUNT_DELETED".equals(intentExtra)) {
                    clearFormFields();
                    showLoginForm(false);
                } else if ("ACTIVATION_FAILED".equals(intentExtra)) {
                    showErrorResource(R.string.activation_link_error);
                } else if ("REGISTRATION_FAILED".equals(intentExtra)) {
                    showErrorResource(R.string.account_registration_error);
                } else if ("SYNC_FAILED".equals(intentExtra)) {
                    String errorMessage = data.getStringExtra("errorMessage");
                    trackEvent(new ActivationFailureEvent(
                            account,
                            ActivationFailure.INBOX_SYNC_FAILED,
                            errorMessage));
                    showErrorResource(R.string.inbox_synchronization_failed);
                }
                // The reference is cleared without a removeAccount call, except when request code
                // 1 already removed the account above.
                account = null;
                accountSettings = null;
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (pendingRequestCode != -1 && pendingResultCode != -1) {
            retryPendingResult(pendingRequestCode, pendingResultCode, pendingIntent);
            pendingRequestCode = -1;
            pendingResultCode = -1;
            pendingIntent = null;
        }
    }

    /**
     * The reason is checked again here. A stored result that is not an INVALID_LOGIN does nothing.
     */
    private void retryPendingResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String intentExtra = data.getStringExtra("REASON");
            if (intentExtra != null && "INVALID_LOGIN".equals(intentExtra)) {
                handleInvalidLogin(data);
            }
        }
    }

    /**
     * A message from the server is shown as is and is not counted. Without one, the password is
     * cleared and the failure counted. With count 2, 2 % 3 == 2 and a suggestion dialog shows;
     * count 3 gives 0 and count 4 gives 1, so neither does. Google EAS takes priority over a
     * Google domain, which takes priority over the generic dialog.
     */
    private void handleInvalidLogin(Intent data) {
        String extraMessage = data.getStringExtra("serverMessage");

        if (extraMessage != null) {
            showAuthError(extraMessage);
        } else {
            showLoginError();
            trackEvent(new ConfigurationAttemptEvent(
                    account,
                    ConfigurationAttemptEvent.ConfigurationType.AUTOMATIC,
                    isAutomaticSetup(),
                    ConfigurationAttemptEvent.ConfigurationResult.AUTHENTICATION_FAILED));
            failedLoginCount += 1;
            if (failedLoginCount % 3 == 2) { // on 2nd, 5th, 8th, ...
                if (selectedServiceType == ServiceType.EXCHANGE && isGoogleEas) {
                    showDialogType(Dialogs.SUGGESTION_AFTER_MULTIPLE_GOOGLE_EAS_FAILURES);
                } else if (isGoogleDomain) {
                    showDialogType(Dialogs.SUGGESTION_AFTER_MULTIPLE_GMAIL_FAILURES);
                } else {
                    showDialogType(Dialogs.SUGGESTION_AFTER_MULTIPLE_FAILURES);
                }
            }
        }
    }

    /**
     * The result is chosen by text: a server message containing "IMAP access is disabled" is
     * recorded as IMAP_DISABLED, and any other message as AUTHENTICATION_FAILED.
     */
    private void showAuthError(String authError) {
        hideErrorMessage();
        MessageDialogFragment.newInstance(
                getString(R.string.notification_authentication_error_title),
                getString(R.string.authentication_error_message_from_server, authError))
                .show(getSupportFragmentManager(), "auth_failed");
        ConfigurationAttemptEvent.ConfigurationResult result = authError.contains("IMAP access is disabled")
                ? ConfigurationAttemptEvent.ConfigurationResult.IMAP_DISABLED
                : ConfigurationAttemptEvent.ConfigurationResult.AUTHENTICATION_FAILED;
        trackEvent(new ConfigurationAttemptEvent(
                account,
                ConfigurationAttemptEvent.ConfigurationType.AUTOMATIC,
                isAutomaticSetup(),
                result));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float currentX = event.getX();
                if (touchDownX < currentX) {
                    if (benefitsFlipper.getDisplayedChild() != 0) {
                        benefitsFlipper.setInAnimation(this, R.anim.slide_in_left);
                        benefitsFlipper.setOutAnimation(this, R.anim.slide_out_right);
                        benefitsFlipper.showNext();
                    }
                }
                if (touchDownX > currentX) {
                    if (benefitsFlipper.getDisplayedChild() != 1) {
                        benefitsFlipper.setInAnimation(this, R.anim.slide_in_right);
                        benefitsFlipper.setOutAnimation(this, R.anim.slide_out_left);
                        benefitsFlipper.showPrevious();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog = null;
        switch (Dialogs.values()[id]) {

            case CONFIRM_CANCEL:
                dialog = createCancelConfirmDialog();
                break;
            case PROGRESS:
                dialog = createProgressDialog();
                break;
            case OTHER_EMAIL_IS_GOOGLE_ACCOUNT:
                dialog = createOtherEmailGoogleDialog();
                break;
            case ACCOUNT_MANAGER_AUTHENTICATION_ERROR:
                dialog = createAccountManagerErrorDialog();
                break;
            case GMAIL_TWO_STEP_VERIFICATION_NOTE:
                dialog = createTwoStepDialog();
                break;
            case SUGGESTION_AFTER_MULTIPLE_FAILURES:
                dialog = createMultipleFailureDialog();
                break;
            case SUGGESTION_AFTER_MULTIPLE_GMAIL_FAILURES:
                dialog = createGmailFailureDialog();
                break;
            case SUGGESTION_AFTER_MULTIPLE_GOOGLE_EAS_FAILURES:
                dialog = createGoogleEasFailureDialog();
                break;
            case UNSUPPORTED_POLICY:
                dialog = createUnsupportedPolicyDialog();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog d) {
        switch (Dialogs.values()[id]) {
            case UNSUPPORTED_POLICY:
                applyUnsupportedPolicyMessage(d);
                break;
            default:
                super.onPrepareDialog(id, d);
        }
    }

    /**
     * The generic suggestion shown after repeated login failures; it has a single dismiss button.
     */
    private android.app.Dialog createMultipleFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_multiple_failure_title);
        builder.setMessage(R.string.dialog_multiple_failure_message);
        builder.setNeutralButton(R.string.okay_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * The same suggestion as the generic one, with the message for Google-domain addresses.
     */
    private android.app.Dialog createGmailFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_multiple_failure_title);
        builder.setMessage(R.string.dialog_multiple_failure_message_gmail);
        builder.setNeutralButton(R.string.okay_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
    /**
     * The same suggestion as the generic one, with the message for Exchange accounts whose
     * discovery reported OAuth.
     */
    private android.app.Dialog createGoogleEasFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_multiple_failure_title);
        builder.setMessage(R.string.dialog_multiple_failure_message_google_eas);
        builder.setNeutralButton(R.string.okay_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * The neutral button opens a help page with ACTION_VIEW and then closes the dialog; the
     * positive button only closes it.
     */
    private android.app.Dialog createTwoStepDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_2_step_title);
        alert.setMessage(R.string.dialog_2_step_message);
        alert.setNeutralButton(R.string.more_details_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://support.google.com/accounts/answer/185833"));
                startActivity(i);
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alert.create();
    }

    /**
     * Shown for every token failure from onAccountSelected. It has no title.
     */
    private android.app.Dialog createAccountManagerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCustomTitle((View) null)
                .setMessage(R.string.ui_dialog_account_manager_token_error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Continue switches to the Google chooser path, which records GMAIL as the selected service;
     * Cancel leaves the current form as it is.
     */
    private android.app.Dialog createOtherEmailGoogleDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_title_other_email_is_google_account);
        alert.setMessage(R.string.dialog_message_other_email_is_google_account);
        alert.setPositiveButton(R.string.continue_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startGoogleAccountPicker();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alert.create();
    }

    /**
     * The negative button has no listener and simply closes the dialog. Yes cancels both discovery
     * requests and hides the progress dialog.
     */
    private android.app.Dialog createCancelConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.cancel_auto_config_dialog_title);
        alert.setMessage(R.string.cancel_auto_config_dialog_message);
        alert.setNegativeButton(R.string.cancel_auto_config_dialog_button_no, null);
        alert.setPositiveButton(R.string.cancel_auto_config_dialog_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAutoDiscovery();
            }
        });
        return alert.create();
    }

    /**
     * The message given here is never shown as it is: applyUnsupportedPolicyMessage replaces it
     * each time the dialog is shown.
     */
    private android.app.Dialog createUnsupportedPolicyDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_security_administration_title);
        alert.setMessage("");
        alert.setNeutralButton(R.string.okay_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alert.create();
    }

    /**
     * The dialog was made by the support AlertDialog builder, so the cast holds. The formatter
     * turns unsupportedPolicies into text that goes into the rejection message resource.
     */
    private void applyUnsupportedPolicyMessage(android.app.Dialog d) {
        ((AlertDialog) d)
                .setMessage(getString(R.string.dialog_security_administration_rejection_message_format,
                        UnsupportedPolicyFormatter.create(this).format(unsupportedPolicies)));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_account_btn:
                onCreateAccountClicked();
                break;
            case R.id.exchange_account_btn:
                onExchangeClicked();
                break;
            case R.id.manual_setup_btn:
                onManualSetupClicked();
                break;
            case R.id.other_email_account_btn:
                onOtherEmailClicked();
                break;
            case R.id.oauth_gmail_account_btn:
                onOAuthClicked();
                break;
        }
    }

    @Override
    public void onMessageClick(Parcelable parcelable) {
        Bundle bundle = (Bundle) parcelable;
        switch (bundle.getInt("message_bar_click_result")) {
            case 100:
                // check network connectivity
                if (Utility.hasConnectivity(getApplication())) {
                    startAccountCreation();
                } else {
                    showMessageBar(getString(R.string.message_bar_no_network));
                    return;
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignore
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateContinueButtons();
    }

    private void updateContinueButtons() {
        String email = getEmailInput();
        boolean enable = isProvidersLoaded()
                && Utility.requiredFieldValid((TextView) emailEditText)
                && (!isUsernameVisible() || Utility.requiredFieldValid((TextView) usernameEditText))
                && Utility.requiredFieldValid((TextView) passwordEditText)
                && Utility.requiredFieldValid((TextView) fullNameEditText)
                && emailValidator.isValidAddressOnly(email);
        createAccountButton.setEnabled(enable);
        manualSetupButton.setEnabled(enable);
    }

    private boolean isProvidersLoaded() {
        return mailProviderRegistry != null && easProviderRegistry != null;
    }

    /**
     * Never returns null. An error and a missing default account both give an empty name. The
     * value is the existing default account's name, not the full name typed on this form.
     */
    private String getDefaultAccountName() {
        String accountName = null;
        try {
            accountName = getDefaultAccountEmail();
        } catch (Exception e) {
            CrashReporter.getInstance().logException("Could not get default account name", e);
        }
        return accountName == null ? "" : accountName;
    }

    private String getDefaultAccountEmail() {
        com.melletix.k9.Account defaultAccount = Preferences.getPreferences(this).getDefaultAccount();
        return defaultAccount != null ? defaultAccount.getName() : null;
    }

    /**
     * Below Android O the permission helper can stop the flow; onDialogPositive and
     * onRequestPermissionsResult lead back here. From M onward the newer chooser overload is used;
     * before M the older one is called with alwaysPromptForAccount set to true. The result comes
     * back as request 201.
     */
    private void startGoogleAccountPicker() {
        logServiceSelected(ServiceType.GMAIL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && permissionHelper.requestAccountsPermissionWithRationale(this)) {
            return;
        }

        Intent picker;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker =
                    AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            getString(R.string.select_google_account_desc), "oauth2:https://mail.google.com/",
                            null, null);
        } else {
            picker =
                    AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            true, getString(R.string.select_google_account_desc), "oauth2:https://mail.google.com/",
                            null, null);
        }
        startActivityForResult(picker, 201);
    }

    /**
     * The address is lowercased for both name and email. oauthHelper gets the account uuid before
     * it is asked for URIs. Secure activation is allowed only for domains in WEBMAIL_DOMAINS. A
     * canceled activation with a pending bundle resumes that activation; otherwise the navigator
     * checks the server settings.
     */
    private void onImapDiscovered(ImapSmtpDiscoveryResult result) {
        String email = getEmailInput();
        if (account == null) {
            account = Preferences.getPreferences(this).newAccount();
            accountSettings = settingsRepository.loadSettings(account.getUuid());
        }
        account.setName(email.toLowerCase());
        account.setEmail(email.toLowerCase());
        account.setFolderMode(com.melletix.k9.Account.FolderMode.NONE);
        account.setCheckIntervalMinutes(15);
        account.setMaxPushFolders(0);
        boolean usesDotAccountSettings = isUsernameVisible();
        if (oauthWithGoogle) {
            oauthHelper.setAccountUuid(account.getUuid());
        }
        String backendUri;
        if (oauthWithGoogle) {
            backendUri = oauthHelper.getStoreUri();
            account.setStoreUri(backendUri);
            account.setTransportUri(oauthHelper.getTransportUri());
        } else {
            backendUri = backendProvider.createStoreUri(result.getImapServerSettings());
            account.setStoreUri(backendUri);
            String transportUri = backendProvider.createTransportUri(result.getSmtpServerSettings());
            account.setTransportUri(transportUri);
        }

        account.setDeletePolicy(com.melletix.k9.Account.DeletePolicy.ON_DELETE);
        account.setShowPictures(com.melletix.k9.Account.ShowPictures.ALWAYS);

        boolean allowSecureActivation = isKnownProviderDomain(account.getEmail());
        account.setAllowSecureActivation(allowSecureActivation);
        accountSettings = settingsRepository.setShowAllContainingSecureMessageAsSecure(accountSettings, usesDotAccountSettings);
        accountSettings = settingsRepository.setGoogleAccount(accountSettings, result.isGoogleDomain());

        ServiceType serviceType = result.isGoogleDomain()
                ? ServiceType.GMAIL
                : ServiceType.OTHER;

        if (activationCancelled && pendingAppIdBundle != null) {
            navigator.resumePendingActivation(this, account, pendingAppIdBundle, true);
        } else {
            navigator.checkServerSettings(this, account, setupType, serviceType);
        }

    }

    private boolean isKnownProviderDomain(String email) {
        String domain = email.substring(email.lastIndexOf('@') + 1);
        return ProviderConstants.WEBMAIL_DOMAINS.contains(domain);
    }

    /**
     * An address on gmail.com gets the dialog that offers the Google chooser instead of a password
     * login.
     */
    private void onCreateAccountClicked() {
        hideErrorMessage();
        if (isGmailAddress(getEmailInput())) {
            showDialogType(Dialogs.OTHER_EMAIL_IS_GOOGLE_ACCOUNT);
        } else {
            startAccountCreation();
        }
    }

    /**
     * The cached discovery results are dropped before the new login, so a retry with a corrected
     * password runs the request again instead of returning the previous answer.
     */
    private void startAccountCreation() {
        showProgress();
        hideKeyboard(passwordEditText);
        stopAutoDiscovery();
        startLogin();
    }

    /**
     * Cancels both discovery requests by result class and cache key. The listeners then get
     * RequestCancelledException, which they treat only as a reason to stop the progress.
     */
    private void cancelAutoDiscovery() {
        cachingSpiceManager.cancel(
                ImapSmtpDiscoveryResult.class,
                "locate_email_domain");
        cachingSpiceManager.cancel(
                AutoDiscoverResult.class,
                "eas_auto_discover");
        hideProgress();
    }

    /**
     * The requests are cached for an hour under fixed keys. Removing the cached results makes the
     * next execute go to the network.
     */
    private void stopAutoDiscovery() {
        cachingSpiceManager.removeDataFromCache(ImapSmtpDiscoveryResult.class);
        cachingSpiceManager.removeDataFromCache(AutoDiscoverResult.class);
    }

    /**
     * A failure first stops the progress. A cancellation ends there; any other error is tracked,
     * reported, and sent to manual IMAP setup with an error dialog. On success, a null result is
     * marked MANUAL and takes the same path as a result unsuitable for automatic setup.
     */
    class ImapDiscoverListener implements RequestListener<ImapSmtpDiscoveryResult> {

        @Override
        public void onRequestFailure(SpiceException e) {
            stopDiscoveryAndProgress();
            if (!(e instanceof RequestCancelledException)) {
                trackEvent(new ConfigurationAttemptEvent(
                        account,
                        ConfigurationAttemptEvent.ConfigurationType.INCOMING,
                        true,
                        ConfigurationAttemptEvent.ConfigurationResult.UNKNOWN_ERROR));
                CrashReporter.getInstance().logException("Exception during autoconfiguration", e);
                setupManualImapAccountAfterFailure();
            }
        }

        @Override
        public void onRequestSuccess(ImapSmtpDiscoveryResult result) {
            stopDiscoveryAndProgress();
            if (result == null) {
                setupType = SetupType.MANUAL;
            }

            if (result != null && result.isSuitableForAutomaticSetup()) {

                setupType = result.getSetupType();
                isGoogleDomain = result.isGoogleDomain();

                if (isGoogleDomain && selectedServiceType == ServiceType.OTHER) {
                    // provide user an ability to choice
                    showDialogType(Dialogs.OTHER_EMAIL_IS_GOOGLE_ACCOUNT);
                } else {
                    // immediately go to next step
                    onImapDiscovered(result);
                }
            } else { // auto-config wasn't successful
                trackEvent(new ConfigurationAttemptEvent(
                        account,
                        ConfigurationAttemptEvent.ConfigurationType.INCOMING,
                        true,
                        ConfigurationAttemptEvent.ConfigurationResult.SETTINGS_NOT_FOUND));
                // The partial result is passed on, so any IMAP or SMTP settings discovery did find
                // are used, and defaults fill in the rest.
                setupManualImapAccount(true, result);
            }
        }

    }

    /**
     * Any error except a cancellation, and any result that was not found, leads to manual EAS
     * setup with an error dialog.
     */
    class EasDiscoverListener implements RequestListener<AutoDiscoverResult> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            stopDiscoveryAndProgress();
            if (!(spiceException instanceof RequestCancelledException)) {
                CrashReporter.getInstance().logException("Exception during autoconfiguration", spiceException);
                setupManualEasAccountAfterFailure();
            }
        }

        @Override
        public void onRequestSuccess(AutoDiscoverResult result) {
            stopDiscoveryAndProgress();
            if (!result.isFound()) {
                setupManualEasAccountAfterFailure();
            } else {
                onEasDiscovered(result);
            }
        }
    }

    /**
     * Compares the text after the first '@' exactly with "gmail.com". Without '@', indexOf gives
     * -1, so the whole input is compared.
     */
    private boolean isGmailAddress(String email) {
        return email.substring(email.indexOf("@") + 1).equals("gmail.com");
    }

    /**
     * Sends the provider request only once per instance, and only when the registries were not
     * taken back from a previous instance.
     */
    private void ensureSpiceStarted() {
        if (!discoveryStarted && !isProvidersLoaded()) {
            discoveryStarted = true;
            loadProviderSettings();
        }
    }

    /**
     * The request produces no data of its own; SetupDataListener loads the registries through
     * SetupDataLoaderTask whatever the outcome.
     */
    private void loadProviderSettings() {
        MailProviderSetupRequest request = new MailProviderSetupRequest(getApplicationContext());
        SetupDataListener listener = new SetupDataListener();
        this.uncachedSpiceManager.execute(request, listener);
    }

    /**
     * Returns null while the username field is hidden, so discovery can tell "no username" apart
     * from an empty one.
     */
    private String getUsernameIfShown() {
        return isUsernameVisible()
                ? usernameEditText.getText().toString()
                : null;
    }

    /**
     * With the field hidden, the email address is the username; getUsernameIfShown is null in that
     * case.
     */
    private String getUsernameOrDefault(String defaultName) {
        String username = getUsernameIfShown();
        return username != null ? username : defaultName;
    }

    /**
     * The password is cleared along with the error so that the user types it again.
     * showErrorResource shares the same text view.
     */
    private void showLoginError() {
        errorText.setText(getResources().getString(R.string.create_account_login_error));
        errorText.setVisibility(View.VISIBLE);
        passwordEditText.setText("");
    }

    private void showErrorResource(int resId) {
        errorText.setText(getResources().getString(resId));
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        errorText.setVisibility(View.GONE);
    }

    /**
     * Each bar shown here carries the retry action, so clicking any of them runs the retry path in
     * onMessageClick.
     */
    private void showMessageBar(String messageText) {
        Bundle clickExtra = new Bundle();
        // This 100 must match the case in onMessageClick(Parcelable).
        clickExtra.putInt("message_bar_click_result", 100);
        messageBar.show(messageText,
                getString(R.string.retry),
                R.drawable.ic_messagebar_undo,
                // handed back to onMessageClick(Parcelable) when the retry action is clicked
                clickExtra);
    }

    /**
     * Passing true lets the manual screen show an error dialog. Passing null means no discovered
     * settings, so only the defaults are used.
     */
    private void setupManualImapAccountAfterFailure() {
        setupManualImapAccount(true, null);
    }

    /**
     * Passing true lets the manual EAS screen show an error dialog, since discovery has already
     * failed.
     */
    private void setupManualEasAccountAfterFailure() {
        setupManualEasAccount(true);
    }

    /**
     * Any type other than EXCHANGE, null included, goes to manual IMAP setup.
     */
    private void onManualSetupClicked() {
        if (selectedServiceType == ServiceType.EXCHANGE) {
            setupManualEasAccount(false);
        } else {
            setupManualImapAccount(false, null);
        }
    }

    /**
     * oauthWithGoogle is cleared as well, so a Google token from an earlier attempt is not used
     * for an account the user types in.
     */
    private void resetForm() {
        oauthWithGoogle = false;
        fullNameEditText.setText("");
        emailEditText.setText("");
        usernameEditText.setText("");
        hideUsernameField();
        passwordEditText.setText("");
    }

    /**
     * With the username field hidden, the email address is the incoming username. Provisioning is
     * not forced. Request code 1 means a canceled result removes the draft account.
     */
    private void setupManualEasAccount(boolean showDialogOnError) {
        setupType = SetupType.MANUAL;
        String email = getEmailInput();
        String incomingUsername = isUsernameVisible()
                ? usernameEditText.getText().toString()
                : email;
        String password = passwordEditText.getText().toString();

        populateAccount(email, false);

        logSetupType(ServiceType.EXCHANGE);

        navigator.openEasSetup(this, account, email,
                incomingUsername, password,
                showDialogOnError,
                1);
    }

    /**
     * Reuses an existing account or creates one, then sets the EAS defaults: sync window 1, a 15
     * minute check interval, no push folders, and secure activation off. Only the EAS paths call
     * it.
     */
    private void populateAccount(String email, boolean forceProvisionCommand) {
        if (account == null) {
            account = Preferences.getPreferences(this).newAccount();
            accountSettings = settingsRepository.loadSettings(account.getUuid());
        }
        accountSettings = settingsRepository.setForceProvisionCommand(accountSettings, forceProvisionCommand);
        account.setName(getDefaultAccountName());
        account.setEmail(email);
        account.setDeletePolicy(com.melletix.k9.Account.DeletePolicy.ON_DELETE);
        account.setFolderMode(com.melletix.k9.Account.FolderMode.NONE);
        account.setSyncWindow(1);
        account.setCheckIntervalMinutes(15);
        account.setMaxPushFolders(0);
        account.setAllowSecureActivation(false);
        account.setShowPictures(com.melletix.k9.Account.ShowPictures.ALWAYS);
        applyProviderSettings(email);
    }

    /**
     * The secure-message option is taken from the EAS registry entry for the domain; an unknown
     * domain gets false.
     */
    private void applyProviderSettings(String email) {
        String domain = getDomainPart(email);
        ProviderInfo provider = easProviderRegistry.find(domain);
        boolean allowSecurityConfig = provider != null && provider.secureMessage;
        accountSettings = settingsRepository.setShowAllContainingSecureMessageAsSecure(accountSettings, allowSecurityConfig);
    }

    /**
     * The same URI, built from the discovered host and credentials, is used for both store and
     * transport. The secure-activation and Google flags are set after populateAccount's defaults.
     */
    private void onEasDiscovered(AutoDiscoverResult result) {
        setupType = SetupType.AUTOMATIC;
        String email = getEmailInput();
        populateAccount(email, result.isForceProvisionCommand());
        isGoogleEas = result.isOAuth();
        String backendUri = EasUriBuilder.buildUriFromParts(result.getServerHost(), result.getUserName(),
                result.getPassword());
        account.setStoreUri(backendUri);
        account.setTransportUri(backendUri);

        account.setAllowSecureActivation(false);
        accountSettings = settingsRepository.setGoogleAccount(accountSettings, isGoogleEas);

        navigator.checkEasSettings(this, account, setupType);

    }

    private void setupManualImapAccount(boolean showDialogOnError, ImapSmtpDiscoveryResult result) {
        setupType = SetupType.MANUAL;
        String email = getEmailInput();
        String username = getUsernameOrDefault(email);
        String password = passwordEditText.getText().toString();

        String domain = getDomainPart(email);

        if (account == null) {
            account = Preferences.getPreferences(this).newAccount();
            accountSettings = settingsRepository.loadSettings(account.getUuid());
        }
        account.setName(getDefaultAccountName());
        account.setEmail(email);
        account.setFolderMode(com.melletix.k9.Account.FolderMode.NONE);
        account.setCheckIntervalMinutes(15);
        account.setMaxPushFolders(0);
        boolean usesDotAccountSettings = isUsernameVisible();

        ServerSettings _incomingConf = result != null ? result.getImapServerSettings() : null;
        ServerSettings incomingConf =
                _incomingConf != null
                        ? _incomingConf
                        : new ServerSettings("imap",
                        "mail." + domain,
                        993,
                        ConnectionSecurity.SSL_TLS_REQUIRED,
                        AuthType.PLAIN, username, password,
                        null);

        String incomingBackendUri = backendProvider.createStoreUri(incomingConf);

        ServerSettings _smtpConf = result != null ? result.getSmtpServerSettings() : null;
        ServerSettings smtpConf =
                _smtpConf != null
                        ? _smtpConf
                        : new ServerSettings(
                        "smtp",
                        "mail." + domain,
                        587,
                        ConnectionSecurity.STARTTLS_REQUIRED,
                        AuthType.PLAIN, username, password, null);

        String outgoingBackendUri = backendProvider.createTransportUri(smtpConf);

        account.setStoreUri(incomingBackendUri);
        account.setTransportUri(outgoingBackendUri);

        account.setShowPictures(com.melletix.k9.Account.ShowPictures.ALWAYS);

        boolean allowSecureActivation = isKnownProviderDomain(email);
        account.setAllowSecureActivation(allowSecureActivation);
        accountSettings = settingsRepository.setShowAllContainingSecureMessageAsSecure(accountSettings, usesDotAccountSettings);
        logSetupType(ServiceType.OTHER);
        navigator.openImapSetup(this, account, SetupType.MANUAL, ServiceType.OTHER, showDialogOnError, 1);
    }

    /**
     * Reads only the form's own visibility; the type selection panel is always its opposite.
     */
    private boolean isLoginFormShown() {
        return emailLoginForm.getVisibility() == View.VISIBLE;
    }

    /**
     * The two panels are mutually exclusive: showing one hides the other.
     */
    private void showLoginForm(boolean show) {
        emailTypeSelection.setVisibility(show ? View.GONE : View.VISIBLE);
        emailLoginForm.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike resetForm, this leaves the username field's visibility and oauthWithGoogle unchanged.
     */
    private void clearFormFields() {
        fullNameEditText.setText("");
        emailEditText.setText("");
        usernameEditText.setText("");
        passwordEditText.setText("");
    }

    /**
     * Returns "" when the input has no domain part.
     */
    private String getDomainPart(String email) {
        return splitAddress(email)[1];
    }

    private String[] splitAddress(String email) {
        String[] parsedParts = email.split("@");
        String[] parts = new String[2];
        parts[0] = parsedParts.length > 0 ? parsedParts[0] : "";
        parts[1] = parsedParts.length > 1 ? parsedParts[1] : "";

        return parts;
    }

    private void showProgress() {
        showDialogType(Dialogs.PROGRESS);
    }

    /**
     * The dialog cannot be dismissed by the user. The back key is consumed and opens the cancel
     * confirmation, whose Yes cancels discovery.
     */
    private Dialog createProgressDialog() {
        String message = getString(R.string.attempting_to_retrieve_server_settings);
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    showDialogType(Dialogs.CONFIRM_CANCEL);
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    private void hideProgress() {
        dismissDialogType(Dialogs.PROGRESS);
    }

    /**
     * Uses the enum ordinal as the dialog id that onCreateDialog maps back to a Dialogs constant.
     */
    private void showDialogType(Dialogs type) {
        showDialog(type.ordinal());
    }

    private void dismissDialogType(Dialogs type) {
        dismissDialog(type.ordinal());
    }

    /**
     * Google sign-in skips the form and goes straight to the account chooser.
     */
    private void onOAuthClicked() {
        startGoogleAccountPicker();
    }

    /**
     * resetForm runs first. logServiceSelected then sets selectedServiceType before
     * fillFormFromDefaults reads it; in the other order, the prefill would use the type from the
     * previous choice.
     */
    private void onExchangeClicked() {
        resetForm();
        logServiceSelected(ServiceType.EXCHANGE);
        fillFormFromDefaults();
        showLoginForm(true);
    }

    /**
     * Only non-null configured values overwrite the fields. Setting the email text fires the email
     * watcher, which updates the username field and the buttons.
     */
    private void fillFormFromDefaults() {
        UserConfig user = appConfig.getUserConfig();
        String fullName = user != null ? user.getFullName() : null;
        if (fullName != null) {
            fullNameEditText.setText(fullName);
        }
        String email = user != null ? user.getEmail() : null;
        if (email != null) {
            emailEditText.setText(email);
        }
        if (selectedServiceType == ServiceType.EXCHANGE) {
            fillExchangeFields();
        } else if (selectedServiceType == ServiceType.OTHER) {
            fillOtherFields();
        }
    }

    /**
     * Only the password is prefilled from the EAS configuration.
     */
    private void fillExchangeFields() {
        EasConfig eas = appConfig.getEasConfig();
        if (eas != null) {
            String password = eas.getPassword();
            if (password != null) {
                passwordEditText.setText(password);
            }
        }
    }

    /**
     * The password is prefilled only when both the IMAP and SMTP configurations exist and each has
     * a password. The IMAP password is the one used.
     */
    private void fillOtherFields() {
        ImapConfig imap = appConfig.getImapConfig();
        if (imap != null) {
            SmtpConfig smtp = appConfig.getSmtpConfig();
            if (smtp != null) {
                String imapPassword = imap.getPassword();
                String smtpPassword = smtp.getPassword();
                if (imapPassword != null && smtpPassword != null) {
                    passwordEditText.setText(imapPassword);
                }
            }
        }
    }

    private void onOtherEmailClicked() {
        resetForm();
        logServiceSelected(ServiceType.OTHER);
        fillFormFromDefaults();
        showLoginForm(true);
    }

    /**
     * Does nothing unless both the token and the account name are non-empty. The name serves as
     * both email and full name. selectedServiceType is GMAIL here, so startLogin runs IMAP
     * discovery.
     */
    private void handleOAuthToken(String name, String token) {
        Timber.d("handleAccountManagerAuth: token recieved");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(name)) {
            oauthHelper.setToken(name, token);
            emailEditText.setText(name);
            fullNameEditText.setText(name);
            oauthWithGoogle = true;
            startAccountCreation();
        }
    }

    /**
     * The previously cached token is invalidated first, so getAuthToken does not return a stale
     * one. The callback is given no handler, so AccountManager runs it on the main thread, where
     * the UI calls below are allowed. When consent is needed, the returned intent has its flags
     * cleared, NEW_TASK included, so its result comes back to this activity as request 1993.
     */
    private void onAccountSelected(final Account account) {
        if (account == null) {
            Timber.d("onAccountSelected: account is null");
        } else {
            oauthAccount = account;
            accountManager.invalidateAuthToken("com.google", oauthHelper.getToken());
            oauthHelper.setToken(account.name, null);

            accountManager
                    .getAuthToken(account, "oauth2:https://mail.google.com/", null, null,
                            new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Timber.d("onAccountSelected: in AccountManagerFuture callback");
                                Bundle bundle = future.getResult();
                                Intent authIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                if (authIntent != null) {
                                    Timber.d("onAccountSelected: intent bundle");
                                    authIntent.setFlags(0);
                                    authIntent = authIntent.setFlags(
                                            authIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(authIntent, 1993);
                                } else {
                                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                    handleOAuthToken(account.name, token);
                                }

                            } catch (OperationCanceledException e) {
                                handleAccountManagerError(e);
                            } catch (IOException e) {
                                handleGenericAuthError(e);
                            } catch (AuthenticatorException e) {
                                handleGenericAuthError(e);
                            }
                        }
                    }, null);
        }
    }

    /**
     * Reached when the token request was canceled. The dialog is shown and the attempt is recorded
     * as an authentication failure with a client error.
     */
    private void handleAccountManagerError(Exception ex) {
        ex.printStackTrace();
        showDialogType(Dialogs.ACCOUNT_MANAGER_AUTHENTICATION_ERROR);
        trackEvent(new ConfigurationAttemptEvent(
                account,
                ConfigurationAttemptEvent.ConfigurationType.INCOMING,
                true,
                ConfigurationAttemptEvent.ConfigurationResult.AUTHENTICATION_FAILED));
        trackEvent(new ClientErrorEvent(
                "activation_attempt",
                "OAUTH ERROR [access denied]",
                ex));
    }

    /**
     * Reached on an I/O or authenticator error. A client error event is sent only when the
     * exception has a message; the configuration attempt is always recorded as an unknown error.
     */
    private void handleGenericAuthError(Exception ex) {
        ex.printStackTrace();
        Timber.w(ex, "Error handling Google account");
        if (ex.getMessage() != null) {
            trackEvent(new ClientErrorEvent(
                    "activation_attempt",
                    ex));
        }
        trackEvent(new ConfigurationAttemptEvent(
                account,
                ConfigurationAttemptEvent.ConfigurationType.AUTOMATIC,
                true,
                ConfigurationAttemptEvent.ConfigurationResult.UNKNOWN_ERROR));
        showDialogType(Dialogs.ACCOUNT_MANAGER_AUTHENTICATION_ERROR);
    }

    /**
     * Clears the lookup flag before hiding the progress, so a recreation from now on no longer
     * restarts discovery in onPostCreate.
     */
    private void stopDiscoveryAndProgress() {
        lookingForProviderSettings = false;
        stopAutoDiscovery();
        hideProgress();
    }

    /**
     * Reads the fields at call time. Any type other than EXCHANGE, GMAIL included, uses IMAP
     * discovery.
     */
    private void startLogin() {
        lookingForProviderSettings = true;

        String email = getEmailInput();
        String username = getUsernameIfShown();
        String password = passwordEditText.getText().toString();
        if (selectedServiceType == ServiceType.EXCHANGE) {
            startEasDiscovery(email, username, password);
        } else {
            startImapDiscovery(email, username, password);
        }
    }

    /**
     * The cache lifetime is 60 × 60 × 1000 = 3,600,000 ms, or one hour, under a fixed key. A
     * repeat execute within that hour can be answered from the cache unless stopAutoDiscovery
     * removed it.
     */
    private void startEasDiscovery(String email, String username, String password) {
        Context context = getApplicationContext();
        AutoDiscoverRequest request =
                new AutoDiscoverRequest(context,
                        email,
                        username,
                        password,
                        appConfig);
        cachingSpiceManager.execute(request, "eas_auto_discover", 60L * 60L * 1000L,
                new EasDiscoverListener());
    }

    /**
     * Uses the same one-hour cache under the key "locate_email_domain"; the result reaches
     * ImapDiscoverListener.
     */
    private void startImapDiscovery(String email, String username, String password) {
        DiscoverRequest request =
                new DiscoverRequest(getApplicationContext(),
                        email,
                        username,
                        password,
                        appConfig);
        cachingSpiceManager.execute(request, "locate_email_domain", 60L * 60L * 1000L,
                new ImapDiscoverListener());
    }

    private String getEmailInput() {
        return emailEditText.getText().toString().trim();
    }

    /**
     * The event reports the old value of firstLoginAttempt, then the flag is cleared, so only the
     * first selection counts as first.
     */
    private void logServiceSelected(ServiceType type) {
        trackEvent(new LoginDisplayedEvent(firstLoginAttempt, type));
        selectedServiceType = type;
        firstLoginAttempt = false;
    }

    /**
     * Does not change setupType; the manual paths set it themselves.
     */
    private void logSetupType(ServiceType type) {
        trackEvent(new ManualSetupDisplayedEvent(firstManualLoginAttempt, type));
        firstManualLoginAttempt = false;
    }

    /**
     * setupType is null before any attempt, and that counts as automatic.
     */
    private boolean isAutomaticSetup() {
        return this.setupType != SetupType.MANUAL;
    }

    /**
     * Both outcomes load the bundled registries, so setup can go on even without network.
     */
    class SetupDataListener implements RequestListener<Void> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // if there is no network, we load offline data
            if (e instanceof NoNetworkException) {
                reloadSetupData();
            } else {
                // Any other failure is reported, and the offline data is loaded all the same.
                CrashReporter.getInstance().logException(e);
                reloadSetupData();
            }
        }

        @Override
        public void onRequestSuccess(Void result) {
            reloadSetupData();
        }

        /**
         * A new task is created on each call, since an AsyncTask instance can execute only once.
         */
        private void reloadSetupData() {
            new SetupDataLoaderTask().execute();
        }
    }

    @Override
    public void onDialogPositive(int requestCode) {
        if (requestCode == R.id.dialog_permission_get_accounts) {
            permissionHelper.requestAccountsPermission(this);
        }
    }

    @Override
    public void onDialogNegative(int requestCode) {
    }

    @Override
    public void onDialogCancel(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGoogleAccountPicker();
                }
                break;
        }
    }
}
