/*
 * Lets the user enter or edit an account's incoming IMAP server settings, then checks them against
 * the server before moving on. onCreate decodes the account's store URI into the form and restores
 * spinner positions from saved state; onPostCreate then attaches the change listeners, so the
 * setup done in code does not fire them. Pressing next builds new ServerSettings, writes its URI
 * and the compression and subscription options to the in-memory account, and runs a
 * ServerCheckRequest through a SpiceManager that runs between onStart and onStop.
 * ServerCheckListener then saves and finishes for an ACTION_EDIT intent, opens SMTP setup
 * otherwise, or reports the failure.
 */
package com.pelmetia.mobile.setup.imap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.BackendManager;
import com.melletix.k9.helper.ViewUtils;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.imap.ImapStoreSettings;
import com.melletix.pelmetia.k9.R;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent.ConfigurationResult;
import com.pelmetia.mobile.analytics.events.ConfigurationAttemptEvent.ConfigurationType;
import com.pelmetia.mobile.analytics.events.ServiceType;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.common.ActivityNavigator;
import com.pelmetia.mobile.common.activity.BaseActivity;
import com.pelmetia.mobile.common.fragments.ProgressDialogFragment;
import com.pelmetia.mobile.setup.imap.check.ServerCheckRequest;
import com.pelmetia.mobile.setup.imap.check.ServerCheckResponse;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ImapServerSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_MANUAL_SETUP = 1;
    private static final int DIALOG_NOTE = 2;

    private final BackendManager backendManager =
            DI.get(BackendManager.class);
    private final ActivityNavigator setupNavigator = DI.get(ActivityNavigator.class);
    private final Preferences preferences = DI.get(Preferences.class);

    private EditText usernameField;
    private EditText passwordField;
    private EditText serverField;
    private EditText portField;
    private Spinner securitySpinner;
    private Spinner authSpinner;
    private CheckBox autoDetectNamespace;
    private EditText pathPrefixField;
    private Button nextButton;
    private CheckBox mobileCompression;
    private CheckBox wifiCompression;
    private CheckBox otherCompression;
    private CheckBox subscribedFoldersOnly;

    private Account account;
    private SetupType setupType;
    private ServiceType serviceType;

    private String accountType;
    /**
     * The security spinner's positions index this array, so the positions kept in the saved state
     * stay valid only while the adapter is built from the same values() order.
     */
    private ConnectionSecurity[] connectionSecurityTypes = ConnectionSecurity.values();
    /**
     * Last known auth spinner position. The item listener compares against it to ignore callbacks
     * that don't change the choice. refreshNextButton updates it, and onSaveInstanceState stores
     * it.
     */
    private int authTypePosition;
    private AuthTypeAdapter authTypeAdapter;

    /**
     * Last known security spinner position, kept like authTypePosition.
     */
    private int securityTypePosition;
    /**
     * Set by showProgress or found by its "progress" tag in onStart. hideProgress dereferences it.
     */
    private ProgressDialogFragment progressDialog;
    private SpiceManager spiceManager =
            new SpiceManager(UncachedSpiceService.class);
    /**
     * Counts server check responses that came back unsuccessful, not request exceptions. It is not
     * saved, so it restarts at zero when the activity is recreated.
     */
    private int failureCount = 0;

    /**
     * Sets no intent action, so onCreate treats the screen as initial setup. The extra keys must
     * match those read in onCreate.
     */
    public static void launch(Activity activity, Account account, SetupType setupType,
            ServiceType serviceType, boolean manualSetupFallback, int requestCode) {
        Intent intent = new Intent(activity, ImapServerSettingsActivity.class);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("setupType", setupType);
        intent.putExtra("serviceType", serviceType);
        intent.putExtra("manualSetupFallback", manualSetupFallback);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * ACTION_EDIT keeps the advanced sections visible and makes a successful check save and
     * finish. No setupType or serviceType extras are set, so those fields stay null.
     */
    public static Intent createEditIntent(Context context, Account account) {
        Intent intent = new Intent(context, ImapServerSettingsActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("account", account.getUuid());
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_incoming);
        usernameField = (EditText)findViewById(R.id.account_username);
        passwordField = (EditText)findViewById(R.id.account_password);
        serverField = (EditText)findViewById(R.id.account_server);
        portField = (EditText)findViewById(R.id.account_port);
        securitySpinner = (Spinner)findViewById(R.id.account_security_type);
        authSpinner = (Spinner)findViewById(R.id.account_auth_type);
        autoDetectNamespace = (CheckBox)findViewById(R.id.imap_autodetect_namespace);
        pathPrefixField = (EditText)findViewById(R.id.imap_path_prefix);
        nextButton = (Button)findViewById(R.id.next);
        mobileCompression = (CheckBox)findViewById(R.id.compression_mobile);
        wifiCompression = (CheckBox)findViewById(R.id.compression_wifi);
        otherCompression = (CheckBox)findViewById(R.id.compression_other);
        subscribedFoldersOnly = (CheckBox)findViewById(R.id.subscribed_folders_only);

        nextButton.setOnClickListener(this);
        // Attached before setChecked in the try block below, so the decoded value already enables
        // or disables the prefix field. Checking the box while the prefix field has focus moves
        // focus to the view above, so focus does not stay on a disabled field. Unchecking it moves
        // focus into the prefix field.
        autoDetectNamespace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pathPrefixField.setEnabled(!isChecked);
                if (isChecked && pathPrefixField.hasFocus()) {
                    pathPrefixField.focusSearch(View.FOCUS_UP).requestFocus();
                } else if (!isChecked) {
                    pathPrefixField.requestFocus();
                }
            }
        });
        authTypeAdapter = AuthTypeAdapter.create(this);
        authSpinner.setAdapter(authTypeAdapter);
        // Only digits can be typed, so parseInt in saveSettings sees digit strings. An empty field
        // can't reach it because the next button stays disabled.
        portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        String accountUuid = getIntent().getStringExtra("account");
        account = Preferences.getPreferences(this).getAccount(accountUuid);
        setupType = (SetupType) getIntent().getSerializableExtra("setupType");
        serviceType = (ServiceType) getIntent().getSerializableExtra("serviceType");
        if (getIntent().getBooleanExtra("manualSetupFallback", false)) {
            showDialog(DIALOG_MANUAL_SETUP);
        }

        // A UUID from the saved state replaces the one from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("account")) {
            String savedAccountUuid = savedInstanceState.getString("account");
            account = Preferences.getPreferences(this).getAccount(savedAccountUuid);
        }

        // Any action other than ACTION_EDIT counts as initial setup, including the null action set
        // by launch.
        boolean isInitialSetup = !Intent.ACTION_EDIT.equals(getIntent().getAction());

        // Any exception here goes to showError as a toast and leaves the form partly filled. That
        // includes a store type other than imap and a failed cast.
        try {
            ServerSettings incomingSettings =
                    backendManager.decodeStoreUri(account.getStoreUri());
            if (savedInstanceState == null) {
                // A fresh start takes the position from the decoded auth type. A recreation takes
                // the saved position, so an unsaved choice survives rotation.
                authTypePosition = authTypeAdapter.getPosition(incomingSettings.authenticationType);
            } else {
                authTypePosition = savedInstanceState.getInt("authTypePosition");
            }
            authSpinner.setSelection(authTypePosition, false);
            if (incomingSettings.username != null) {
                usernameField.setText(incomingSettings.username);
            }
            if (incomingSettings.password != null) {
                passwordField.setText(incomingSettings.password);
            }

            accountType = incomingSettings.type;
            // Only the "imap" type is accepted. Any other type throws into the catch below.
            if (!accountType.equals("imap")) {
                throw new IllegalStateException("Unknown account type: " + accountType);
            }
            ImapStoreSettings settings =
                    (ImapStoreSettings)incomingSettings;
            autoDetectNamespace.setChecked(settings.autoDetectNamespace);
            if (settings.pathPrefix != null) {
                pathPrefixField.setText(settings.pathPrefix);
            }
            // Initial setup hides the path prefix, folder and compression sections and sets the
            // delete policy on the in-memory account only.
            if (isInitialSetup) {
                findViewById(R.id.imap_path_prefix_section).setVisibility(View.GONE);
                findViewById(R.id.imap_folder_setup_section).setVisibility(View.GONE);
                findViewById(R.id.compression_label).setVisibility(View.GONE);
                findViewById(R.id.compression_section).setVisibility(View.GONE);

                account.setDeletePolicy(Account.DeletePolicy.ON_DELETE);
            }
            
            ConnectionSecurityAdapter securityTypesAdapter =
                    ConnectionSecurityAdapter.create(this, connectionSecurityTypes);
            securitySpinner.setAdapter(securityTypesAdapter);
            if (savedInstanceState == null) {
                securityTypePosition = securityTypesAdapter.getPosition(incomingSettings.connectionSecurity);
            } else {
                securityTypePosition = savedInstanceState.getInt("stateSecurityTypePosition");
            }
            securitySpinner.setSelection(securityTypePosition, false);
            // This uses the spinner's decoded or restored selection directly, since no security
            // listener is attached yet.
            updateAuthAdapter(selectedSecurity());

            mobileCompression.setChecked(account.useCompression(NetworkType.MOBILE));
            wifiCompression.setChecked(account.useCompression(NetworkType.WIFI));
            otherCompression.setChecked(account.useCompression(NetworkType.OTHER));

            if (incomingSettings.host != null) {
                serverField.setText(incomingSettings.host);
            }

            // A port of -1 means the settings carry none, so the default for the selected security
            // is used, e.g. 993 for SSL_TLS_REQUIRED.
            if (incomingSettings.port != -1) {
                portField.setText(Integer.toString(incomingSettings.port));
            } else {
                applyDefaultPort();
            }

            subscribedFoldersOnly.setChecked(account.isSubscribedFoldersOnly());

        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Called from onPostCreate after onCreate has set the selections and texts. A spinner callback
     * that reports the already stored position does nothing.
     */
    private void attachListeners() {
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real security change overwrites the port with that type's default, even one
                // the user typed. applyDefaultPort must run before refreshNextButton, because
                // refreshNextButton records the new position.
                if (securityTypePosition != position) {
                    applyDefaultPort();
                    refreshNextButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        authSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An auth change re-evaluates the button and moves focus to the password field.
                if (authTypePosition != position) {
                    refreshNextButton();
                    passwordField.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Any edit to these four fields re-evaluates whether next can be pressed.
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        serverField.addTextChangedListener(textWatcher);
        portField.addTextChangedListener(textWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match those read in onCreate, "stateSecurityTypePosition" included.
        savedInstanceState.putString("account", account.getUuid());
        savedInstanceState.putInt("stateSecurityTypePosition", securityTypePosition);
        savedInstanceState.putInt("authTypePosition", authTypePosition);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate has filled the fields, so the button's first state reflects the
        // decoded settings.
        attachListeners();
        refreshNextButton();
    }

    @Override
    protected void onStart() {
        // The manager is started here and stopped in onStop, so server checks run only while the
        // activity is started. Stopping drops the listener of a running check, so a check whose
        // progress dialog is still there, also after recreation, is run again under it.
        spiceManager.start(this);
        super.onStart();
        progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (progressDialog != null) {
            spiceManager.execute(new ServerCheckRequest(getApplicationContext(), account, true, false,
                    serverField.getText().toString()), new ServerCheckListener());
        }
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The manual setup dialog is shown when the launch intent asks for the fallback. The note
        // dialog is shown after the second failed check.
        switch (id) {
        case DIALOG_MANUAL_SETUP:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_manual_setup_title)
                    .setMessage(R.string.dialog_manual_setup_message)
                    .setPositiveButton(R.string.dialog_button_ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dismissDialog(DIALOG_MANUAL_SETUP);
                        }
                    })
                    .create();
        case DIALOG_NOTE:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_multiple_failure_title)
                    .setMessage(R.string.dialog_multiple_failure_message)
                    .setNeutralButton(R.string.okay_action,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(DIALOG_NOTE);
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Also copies the spinners' current positions into the position fields, which is how a
     * listener's comparison gets its new baseline. Next is enabled only when server, port,
     * username and password are all non-empty. The auth type is ignored, so a password is always
     * required. A disabled button is drawn at half opacity (128 of 255).
     */
    private void refreshNextButton() {
        authTypePosition = authSpinner.getSelectedItemPosition();
        securityTypePosition = securitySpinner.getSelectedItemPosition();

        boolean validPasswordFields = ViewUtils.isFieldFilled(usernameField) &&
                ViewUtils.isFieldFilled(passwordField);
        nextButton.setEnabled(ViewUtils.isFieldFilled(serverField) &&
                ViewUtils.isFieldFilled(portField) &&
                validPasswordFields);
        ViewUtils.setAlpha(nextButton, nextButton.isEnabled() ? 255 : 128);
    }

    /**
     * Sets the port field to the default port of the selected security type, without
     * triggering the text watcher, and updates the auth type adapter.
     */
    private void applyDefaultPort() {
        ConnectionSecurity securityType = selectedSecurity();

        updateAuthAdapter(securityType);

        // The watcher is detached so that setting the port does not call refreshNextButton. The
        // security listener calls it itself right after.
        portField.removeTextChangedListener(textWatcher);
        portField.setText(String.valueOf(defaultPort(securityType)));
        portField.addTextChangedListener(textWatcher);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshNextButton();
        }
    };

    /**
     * SSL_TLS_REQUIRED gives 993. Every other type, NONE and STARTTLS included, gives 143.
     */
    private int defaultPort(ConnectionSecurity securityType) {
        int port = 143;
        if (securityType == ConnectionSecurity.SSL_TLS_REQUIRED) {
            port = 993;
        }
        return port;
    }

    /**
     * The adapter is marked insecure only for NONE.
     */
    private void updateAuthAdapter(ConnectionSecurity securityType) {
        authTypeAdapter.setInsecureConnection(securityType == ConnectionSecurity.NONE);
    }

    /**
     * Reads the form, replaces the account's store URI and options, then starts the check. The
     * port is parsed before anything is written to the account, so a digit string too large for
     * int, such as "99999999999", throws NumberFormatException into the catch, shows a toast and
     * leaves the account unchanged.
     */
    protected void saveSettings() {
        try {
            ConnectionSecurity security = selectedSecurity();
            AuthType authType = selectedAuthType();
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String host = serverField.getText().toString();
            int port = Integer.parseInt(portField.getText().toString());

            // Both extras are always written, even when the prefix section is hidden during
            // initial setup. In that case the prefix field still holds the decoded value. The
            // namespace flag is written as "true" or "false".
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("autoDetectNamespace", Boolean.toString(
                    autoDetectNamespace.isChecked()));
            extras.put("pathPrefix", pathPrefixField.getText().toString());
            ServerSettings newSettings =
                    new ServerSettings(accountType, host, port, security,
                            authType, username, password, null, extras);

            // The new store URI is written to the in-memory account before the check runs, because
            // the request reads its settings from the account. The request saves the account once
            // the incoming check passed.
            account.setStoreUri(backendManager.createStoreUri(newSettings));
            // Same NetworkType as the import, written fully qualified.
            account.setCompression(com.melletix.k9.mail.NetworkType.MOBILE, mobileCompression.isChecked());
            account.setCompression(com.melletix.k9.mail.NetworkType.WIFI, wifiCompression.isChecked());
            account.setCompression(com.melletix.k9.mail.NetworkType.OTHER, otherCompression.isChecked());
            account.setSubscribedFoldersOnly(subscribedFoldersOnly.isChecked());
            runServerCheck(host);
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the next button is handled. Any other view id is ignored.
            if (v.getId() == R.id.next) {
                saveSettings();
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Logs the exception and shows its message inside the bad URI string, as a long toast tied to
     * the application context.
     */
    private void showError(Exception e) {
        Timber.e(e, "Failure");
        String errorMessage = getString(R.string.account_setup_bad_uri, e.getMessage());
        Toast.makeText(getApplication(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private AuthType selectedAuthType() {
        return ((AuthTypeItem)authSpinner.getSelectedItem()).authType;
    }

    private ConnectionSecurity selectedSecurity() {
        return ((ConnectionSecurityItem)securitySpinner.getSelectedItem()).connectionSecurity;
    }

    /**
     * The progress fragment is shown before the request runs, so onStart can find it by tag and
     * re-run the check after recreation.
     */
    private void runServerCheck(String serverHost) {
        ServerCheckRequest request = new ServerCheckRequest(
                getApplicationContext(), account, true, false, serverHost);
        showProgress(getString(R.string.manual_setup_checking_incoming));
        spiceManager.execute(request, new ServerCheckListener());
        hideKeyboard(usernameField);
    }

    /**
     * A thrown error arrives in onRequestFailure. A completed check arrives in onRequestSuccess,
     * even when its response reports failure.
     */
    private final class ServerCheckListener
            implements RequestListener<ServerCheckResponse> {
        @Override
        public void onRequestFailure(SpiceException e) {
            hideProgress();
            // Only an AuthenticationFailedException cause gets its own message and analytics
            // event. Every other error goes to the crash reporter and records no event.
            if (e.getCause() instanceof AuthenticationFailedException) {
                Timber.w(e,
                        "Checking IMAP settings: authentication failed");
                showMessage(getString(R.string.manual_setup_authentication_failed));
                trackEvent(new ConfigurationAttemptEvent(account,
                        ConfigurationType.INCOMING, false,
                        ConfigurationResult.AUTHENTICATION_FAILED));
            } else {
                Timber.w(e, "Checking IMAP settings: unexpected error");
                showMessage(getString(R.string.manual_setup_unexpected_error));
                CrashReporter.getInstance()
                        .logException("Unexpected exception while validating IMAP server settings", e);
            }
        }

        @Override
        public void onRequestSuccess(ServerCheckResponse response) {
            // A successful edit saves the account and finishes. A successful initial setup hides
            // the progress and opens SMTP setup.
            if (response.isSuccess()) {
                trackEvent(new ConfigurationAttemptEvent(account,
                        ConfigurationType.INCOMING, false,
                        ConfigurationResult.SUCCESS));
                if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
                    saveAccount();
                    finish();
                } else {
                    proceedToNextStep();
                }
            } else {
                // Only the failure count reaching exactly 2 shows the note. Later failures don't
                // show it again. Every unsuccessful response records
                // APP_SPECIFIC_PASSWORD_REQUIRED, whatever its message.
                failureCount++;
                hideProgress();
                showMessage(response.getErrorMessage());
                // After the second failed check, show the multiple failure dialog
                if (failureCount == 2) {
                    showDialog(DIALOG_NOTE);
                }
                trackEvent(new ConfigurationAttemptEvent(account,
                        ConfigurationType.INCOMING, false,
                        ConfigurationResult.APP_SPECIFIC_PASSWORD_REQUIRED));
            }
        }
    }

    /**
     * Persists the in-memory account, including the store URI written in saveSettings.
     */
    private void saveAccount() {
        preferences.saveAccount(account);
    }

    /**
     * Passes on the setupType and serviceType read from the launch intent, then closes this
     * screen.
     */
    private void proceedToNextStep() {
        hideProgress();
        setupNavigator.openSmtpSetup(this, account, setupType,
                serviceType);
        finish();
    }

    private void showProgress(String message) {
        progressDialog = ProgressDialogFragment.newInstanceWithMessage(message);
        progressDialog.show(getSupportFragmentManager(), "progress");
    }

    /**
     * Assumes progressDialog was set by showProgress or restored in onStart.
     */
    private void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * A short toast tied to the activity, unlike showError's application-context toast.
     */
    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
