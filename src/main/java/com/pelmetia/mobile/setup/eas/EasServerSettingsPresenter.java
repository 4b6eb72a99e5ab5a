/*
 * Drives the manual Exchange server-settings screen for creating or editing an account.
 * createAccount or editAccount loads the account asynchronously, fills the fields and resumes a
 * check or sync that was running when state was saved. onSave writes the host and credentials into
 * the account URIs and runs a policy check; success either shows the required device policy or
 * completes setup. Device admin, password and encryption steps continue through view callbacks,
 * and completion starts an initial sync, after which the account is saved and the screen exits.
 * Requests run on a SpiceManager that start and stop bracket.
 */
package com.pelmetia.mobile.setup.eas;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.eas.AccountValidator;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.helper.EmailHelper;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.protocol.eas.Policy;
import com.melletix.k9.protocol.eas.PolicyException;
import com.melletix.pelmetia.k9.R;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pelmetia.mobile.account.PelmetiaSettings;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent;
import com.pelmetia.mobile.analytics.events.ExchangeLoginSuccessEvent;
import com.pelmetia.mobile.analytics.events.UnsupportedPolicyEvent;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.backends.DeviceIdStore;
import com.pelmetia.mobile.backends.EasUriBuilder;
import com.pelmetia.mobile.backends.EasUriParser;
import com.pelmetia.mobile.common.robospice.MemoryCachingSpiceService;
import com.pelmetia.mobile.config2.AppConfig;
import com.pelmetia.mobile.config2.AppRestrictions;
import com.pelmetia.mobile.config2.EasConfig;
import com.pelmetia.mobile.deviceadmin.DeviceAdminPolicy;
import com.pelmetia.mobile.deviceadmin.PolicyAdmin;

class EasServerSettingsPresenter implements AccountLoadTask.AccountCallback {
    private final Context context;
    /**
     * Set to null by detachView; onAccountLoaded checks this before touching the screen.
     */
    private EasSettingsView view;
    private Account account;
    private final MessagingController controller;
    private final SpiceManager spiceManager;
    /**
     * Set by createAccount or editAccount; decides whether defaults are applied and how the screen
     * exits after the sync.
     */
    private Action action;
    private final AppRestrictions appRestrictions;
    private final DeviceAdminPolicy devicePolicy;
    private final DeviceIdStore deviceIdProvider;
    private final PelmetiaSettingsRepository settingsRepository;
    /**
     * Set when editing without saved state, so that the loaded account's store URI fills the
     * fields.
     */
    private boolean fillFromStoredUri = false;
    /**
     * True while a request is in flight; saveState writes this flag and syncRunning so that a
     * recreated presenter can restart the work.
     */
    private boolean checkRunning = false;
    private boolean syncRunning = false;
    /**
     * Read from saved state and acted on only after the account has loaded, because both requests
     * need it.
     */
    private boolean serverCheckPending = false;
    private boolean syncPending = false;

    private enum Action {
        CREATE,
        EDIT
    }

    /**
     * Clears syncRunning before handling the result: false from the sync request shows a sync
     * error, and an exception shows a connection error and is logged.
     */
    private class SyncListener implements RequestListener<Boolean> {
        @Override
        public void onRequestFailure(SpiceException exception) {
            syncRunning = false;
            handleError(exception);
        }

        @Override
        public void onRequestSuccess(Boolean created) {
            syncRunning = false;
            if (created) {
                onSyncSuccess();
            } else {
                handleSyncFailure();
            }
        }
    }

    /**
     * Maps a check result to the screen in a fixed order; because error results always carry
     * success false, the error tests run only on failures.
     */
    private class CheckListener implements RequestListener<CheckResult> {

        @Override
        public void onRequestFailure(SpiceException exception) {
            stopServerCheck();
            handleError(exception);
        }

        @Override
        public void onRequestSuccess(CheckResult result) {
            stopServerCheck();
            if (result.isSuccess()) {
                // If the server's policy needs device admin, the policy is shown and setup waits
                // for the user; otherwise it completes at once.
                if (devicePolicy.isPolicyRequired()) {
                    displayPolicy();
                } else {
                    completeSetup();
                }
            } else if (result.isPolicyError()) {
                handlePolicyError(result.getPolicyError());
            } else if (result.isAccessDenied()) {
                handleAccessDenied();
            } else if (result.hasError()) {
                handleUnknownError();
            } else {
                handleWrongSettings();
            }
        }
    }

    EasServerSettingsPresenter(Context context, EasSettingsView view, MessagingController controller,
            SpiceManager spiceManager, AppRestrictions appRestrictions,
            DeviceAdminPolicy devicePolicy,
            DeviceIdStore deviceIdProvider,
            PelmetiaSettingsRepository settingsRepository) {
        this.context = context;
        this.view = view;
        this.controller = controller;
        this.spiceManager = spiceManager;
        this.appRestrictions = appRestrictions;
        this.devicePolicy = devicePolicy;
        this.deviceIdProvider = deviceIdProvider;
        this.settingsRepository = settingsRepository;
    }

    /**
     * Takes dependencies from DI and builds a new SpiceManager bound to the memory-caching
     * service; start must run before any request.
     */
    public static EasServerSettingsPresenter create(Context context,
            EasSettingsView view) {
        MessagingController controller = DI.get(MessagingController.class);
        SpiceManager spiceManager = new SpiceManager(
                MemoryCachingSpiceService.class);
        AppRestrictions appRestrictions = AppRestrictions
                .create(context);
        DeviceAdminPolicy devicePolicy = DI.get(DeviceAdminPolicy.class);
        DeviceIdStore deviceIdProvider = DI.get(DeviceIdStore.class);
        PelmetiaSettingsRepository settingsRepository = DI.get(
                PelmetiaSettingsRepository.class);
        return new EasServerSettingsPresenter(context, view, controller,
                spiceManager, appRestrictions, devicePolicy,
                deviceIdProvider, settingsRepository);
    }

    public void start() {
        spiceManager.start(context);
    }

    /**
     * Saves only the in-flight flags, under the same keys restoreState reads; field contents are
     * left to the view.
     */
    public void saveState(SettingsWriter writer) {
        writer.setBoolean("performing_server_settings_check", checkRunning);
        writer.setBoolean("performing_sync", syncRunning);
    }

    public void stop() {
        spiceManager.shouldStop();
    }

    public void detachView() {
        view = null;
    }

    /**
     * With a null reader (first launch), fills the fields from the configured server in app
     * restrictions, or else from a guessed Exchange host; with saved state, only the flags are
     * restored. The setup prompt shows only on first launch.
     */
    public void createAccount(SettingsReader settingsReader, String accountUuid,
            String emailAddress, String user, String password,
            boolean showSetupPrompt) {
        action = Action.CREATE;
        restoreState(settingsReader);
        startAccountLookup(accountUuid);
        boolean initialSetup = settingsReader == null;
        if (initialSetup) {
            String host = getConfiguredServerHost();
            if (host != null) {
                applyServerSettings(host, user, password);
            } else {
                applyExchangeSettings(user, emailAddress, password);
            }
        }
        if (initialSetup && showSetupPrompt) {
            view.showSetupPrompt();
        }
        updateSaveEnabled();
    }

    private String getConfiguredServerHost() {
        AppConfig config = appRestrictions.getConfig();
        EasConfig easConfig = config.getEasConfig();
        if (easConfig == null || easConfig.getServerName() == null) {
            return null;
        }
        return easConfig.getServerName();
    }

    /**
     * Without saved state, the fields are filled from the account's stored URI once it loads; with
     * saved state, the view keeps its own values.
     */
    public void editAccount(SettingsReader settingsReader, String accountId) {
        action = Action.EDIT;

        restoreState(settingsReader);

        if (settingsReader == null) {
            fillFromStoredUri = true;
        }

        startAccountLookup(accountId);
        updateSaveEnabled();
    }

    private void restoreState(SettingsReader settingsReader) {
        if (settingsReader != null) {
            serverCheckPending = settingsReader
                    .getBoolean("performing_server_settings_check");
            syncPending = settingsReader.getBoolean("performing_sync");
        }
    }

    public void refresh() {
        updateSaveEnabled();
    }

    /**
     * Save is enabled only when all three fields are non-empty, so invalid input here breaks that
     * rule and throws AssertionError.
     */
    public void onSave() {
        String hostname = view.getServerHost();
        String username = view.getUserName();
        String password = view.getPassword();
        if (!isValidSettings(hostname, username, password)) {
            throw new AssertionError("Invalid settings");
        }

        // The store URI is written before the check because createValidator reads host and
        // credentials back from it.
        applyAccountUri(hostname, username, password);
        onSettingsVerified();
    }

    private void applyExchangeSettings(String user, String emailAddress,
            String password) {
        String domain = EmailHelper.getDomain(emailAddress);
        String serverName = "exchange." + domain;
        applyServerSettings(serverName, user, password);
    }

    private void applyServerSettings(String serverHost, String user,
            String password) {
        view.setServerHost(serverHost);
        view.setUserName(user);
        view.setPassword(password);
    }

    /**
     * Enabled only after the account has loaded and the host, user name and password are all
     * non-empty.
     */
    private void updateSaveEnabled() {
        String serverHost = view.getServerHost();
        String userName = view.getUserName();
        String password = view.getPassword();

        boolean enabled = hasAccount() && isValidSettings(serverHost, userName, password);
        view.setSaveEnabled(enabled);
    }

    private boolean isValidSettings(String serverHost, String userName, String password) {
        return !serverHost.isEmpty() && !userName.isEmpty() && !password.isEmpty();
    }

    private void startAccountLookup(String accountId) {
        // The loading indicator stays up until onAccountLoaded clears it.
        view.setLoading(true);
        lookupAccount(accountId);
    }

    void lookupAccount(String accountId) {
        AccountLoadTask.load(context, accountId, this);
    }

    @Override
    public void onAccountLoaded(Account account) {
        if (isViewDetached()) {
            return;
        }
        this.account = account;

        if (fillFromStoredUri) {
            String uri = account.getStoreUri();

            ServerSettings settings = EasUriParser.parseStoreUri(uri);
            String serverHost = settings.host;
            String userName = settings.username;
            String password = settings.password;
            applyServerSettings(serverHost, userName, password);
        }
        view.setLoading(false);
        updateSaveEnabled();

        resumePendingWork();
    }

    /**
     * A pending check wins over a pending sync; only one of them is resumed.
     */
    private void resumePendingWork() {
        if (serverCheckPending) {
            startServerCheck();
        } else if (syncPending) {
            startInitialSync();
        }
    }

    private boolean hasAccount() {
        return account != null;
    }

    private boolean isViewDetached() {
        return view == null;
    }

    private void applyAccountUri(String serverHost, String userName,
            String password) {
        String uri = EasUriBuilder.buildUriFromParts(serverHost, userName,
                password);
        // Store and transport get the same URI, so both directions use one host and one set of
        // credentials.
        account.setStoreUri(uri);
        account.setTransportUri(uri);
    }

    private void onSettingsVerified() {
        view.showChecking();
        startServerCheck();
    }

    /**
     * Cache key "server_settings_check" with a 60 000 ms (one minute) cache duration;
     * stopServerCheck drops cached CheckResult data after each outcome.
     */
    private void startServerCheck() {
        checkRunning = true;
        AccountValidator validator = createValidator();
        PolicyCheckRequest request = new PolicyCheckRequest(validator);
        spiceManager.execute(request, "server_settings_check", 60 * 1000,
                new CheckListener());
    }

    private void stopServerCheck() {
        checkRunning = false;
        spiceManager.removeDataFromCache(CheckResult.class);
    }

    /**
     * Reads the host from the store URI's host and the credentials from its username and password
     * query parameters, so applyAccountUri must run first; the provisioning flag comes from the
     * per-account settings.
     */
    private AccountValidator createValidator() {
        String accountUuid = account.getUuid();
        Uri uri = Uri.parse(account.getStoreUri());
        String user = uri.getQueryParameter("username");
        String password = uri.getQueryParameter("password");
        String serverName = uri.getHost();
        String deviceId = deviceIdProvider.getDeviceId();
        PelmetiaSettings settings = settingsRepository.loadSettings(
                accountUuid);
        // The setting is read per account and passed to the validator on every check.
        boolean forceProvisionCommand = settings.isForceProvisionCommand();
        return new AccountValidator(context, devicePolicy, account.getEmail(),
                user, password, serverName, deviceId, forceProvisionCommand);
    }

    /**
     * Shows a connection error, records an unknown-error result, then logs the exception.
     */
    private void handleError(Exception error) {
        handleUnknownError();
        CrashReporter.getInstance().logException(error);
    }

    private void handleUnknownError() {
        clearErrorState();
        logConfigurationResult(ConfigurationAttemptEvent.ConfigurationResult.UNKNOWN_ERROR);
    }

    private void clearErrorState() {
        view.hideProgress();
        view.showConnectionError();
    }

    private void handleSyncFailure() {
        showSyncError();
        logConfigurationResult(ConfigurationAttemptEvent.ConfigurationResult.UNKNOWN_ERROR);
    }

    private void showSyncError() {
        view.hideProgress();
        view.showSyncError();
    }

    private void handleWrongSettings() {
        showWrongSettingsError();
        logConfigurationResult(ConfigurationAttemptEvent.ConfigurationResult.WRONG_SERVER_SETTINGS);
    }

    private void showWrongSettingsError() {
        view.hideProgress();
        view.showWrongSettings();
    }

    /**
     * Policy errors are tracked as an unsupported-policy event, not as a configuration result.
     */
    private void handlePolicyError(PolicyException error) {
        showPolicyError(error);
        trackPolicy(error.getPolicy());
    }

    private void showPolicyError(PolicyException error) {
        view.hideProgress();
        view.showPolicyError(error);
    }

    private void handleAccessDenied() {
        showAccessDeniedError();
        logConfigurationResult(ConfigurationAttemptEvent.ConfigurationResult.ACCESS_DENIED);
    }

    private void showAccessDeniedError() {
        view.hideProgress();
        view.showAccessDenied();
    }

    private void displayPolicy() {
        Policy policy = devicePolicy.getPolicy();
        view.showPolicy(policy);
    }

    /**
     * Handles the user's answer on the policy screen: acceptance requests device admin, while
     * refusal only hides progress.
     */
    public void setDeviceAdminEnabled(boolean enabled) {
        if (enabled) {
            requestDeviceAdmin();
        } else {
            clearProgress();
        }
    }

    private void requestDeviceAdmin() {
        ComponentName name = new ComponentName(context, PolicyAdmin.class);
        String explanation = context.getString(R.string.account_security_policy_explanation);

        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
        i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        view.startDeviceAdminActivity(i);
    }

    /**
     * Refreshes the policy state before reading whether a password is set; without one the user is
     * asked to set it, otherwise encryption is checked.
     */
    public void onPasswordStateChanged(boolean enabled) {
        if (enabled) {
            devicePolicy.refresh();
            boolean passwordSet = devicePolicy.isPasswordSet();
            if (!passwordSet) {
                requestNewPassword();
            } else {
                checkEncryption();
            }
        } else {
            clearProgress();
        }
    }

    private void requestNewPassword() {
        Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        view.requestPasswordSetup(i);
    }

    /**
     * If still no password is set, device admin is removed and setup stops with progress hidden.
     */
    public void onEncryptionChecked() {
        boolean passwordSet = devicePolicy.isPasswordSet();
        if (passwordSet) {
            checkEncryption();
        } else {
            removeAdmin();
        }
    }

    /**
     * If encryption is still required, admin is removed and progress cleared; otherwise setup
     * completes.
     */
    public void onStorageChecked() {
        boolean encryptionEnabled = devicePolicy.isEncryptionRequired();
        if (encryptionEnabled) {
            removeAdmin();
        } else {
            completeSetup();
        }
    }

    private void checkEncryption() {
        boolean encrypted = devicePolicy.isEncryptionRequired();
        if (encrypted) {
            requestEncryption();
        } else {
            completeSetup();
        }
    }

    private void requestEncryption() {
        Intent i = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        view.requestEncryptionActivity(i);
    }

    private void removeAdmin() {
        devicePolicy.removeAdmin();
        clearProgress();
    }

    /**
     * Defaults are applied before the success is logged and the sync starts; the account is saved
     * only after the sync succeeds.
     */
    private void completeSetup() {
        applyDefaults();
        logConfigurationResult(ConfigurationAttemptEvent.ConfigurationResult.SUCCESS);
        trackSetupComplete();
        view.hideProgress();
        view.showSyncFinished();
        startInitialSync();
    }

    private void logConfigurationResult(ConfigurationAttemptEvent.ConfigurationResult result) {
        Analytics analytics = Analytics.getInstance();
        analytics.track(new ConfigurationAttemptEvent(account,
                ConfigurationAttemptEvent.ConfigurationType.INCOMING, false, result));
    }

    private void trackSetupComplete() {
        Policy policy = devicePolicy.getPolicy();
        PelmetiaSettings settings = settingsRepository.loadSettings(account.getUuid());
        Analytics analytics = Analytics.getInstance();
        analytics.track(new ExchangeLoginSuccessEvent(SetupType.MANUAL, account,
                settings, policy));
    }

    private void trackPolicy(Policy policyApplied) {
        Analytics.getInstance().track(new UnsupportedPolicyEvent(account, false, policyApplied));
    }

    private void clearProgress() {
        view.hideProgress();
    }

    /**
     * New accounts only: a sync window of 1, a 15-minute check interval, no folders and no
     * new-mail notifications; edited accounts keep their settings.
     */
    private void applyDefaults() {
        if (action == Action.CREATE) {
            account.setDeletePolicy(Account.DeletePolicy.ON_DELETE);
            account.setFolderMode(Account.FolderMode.NONE);
            account.setSyncWindow(1);
            account.setCheckIntervalMinutes(15);
            account.setNotifyNewMail(false);
        }
    }

    private void saveAccount() {
        Preferences preferences = DI.get(Preferences.class);
        preferences.saveAccount(account);
    }

    private void startInitialSync() {
        // Cache key "sync" with a one-minute cache duration; syncRunning stays true until
        // SyncListener clears it.
        syncRunning = true;
        InitialSyncRequest request = new InitialSyncRequest(controller, account);
        spiceManager.execute(request, "sync", 60 * 1000, new SyncListener());
    }

    /**
     * Saves the account, then a new account goes on to activation setup and an edited one closes
     * the screen.
     */
    private void onSyncSuccess() {
        saveAccount();
        if (action == Action.CREATE) {
            finishCreate();
        } else if (action == Action.EDIT) {
            view.finish();
        }
    }

    private void finishCreate() {
        view.openActivationSetup(account);
    }
}
