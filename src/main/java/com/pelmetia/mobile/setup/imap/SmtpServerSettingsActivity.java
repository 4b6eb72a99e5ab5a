package com.pelmetia.mobile.setup.imap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.backend.BackendManager;
import com.melletix.k9.helper.SimpleTextWatcher;
import com.melletix.k9.helper.ViewUtils;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.pelmetia.k9.R;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pelmetia.mobile.analytics.events.ServiceType;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.common.ActivityNavigator;
import com.pelmetia.mobile.common.activity.BaseActivity;
import com.pelmetia.mobile.common.fragments.ProgressDialogFragment;
import com.pelmetia.mobile.setup.imap.check.ServerCheckRequest;
import com.pelmetia.mobile.setup.imap.check.ServerCheckResponse;

import timber.log.Timber;

/**
 * Outgoing (SMTP) server settings of an IMAP account, the step after the incoming settings. The
 * settings are checked before setup goes on to the account check, or before an edit is saved.
 */
public class SmtpServerSettingsActivity extends BaseActivity implements View.OnClickListener {
    private final BackendManager backendManager = DI.get(BackendManager.class);
    private final ActivityNavigator setupNavigator = DI.get(ActivityNavigator.class);
    private final Preferences preferences = DI.get(Preferences.class);

    private EditText usernameField;
    private EditText passwordField;
    private EditText serverField;
    private EditText portField;
    private Spinner securitySpinner;
    private Spinner authSpinner;
    private Button nextButton;
    private AuthTypeAdapter authTypeAdapter;

    private Account account;
    private SetupType setupType;
    private ServiceType serviceType;
    private int securityTypePosition;
    private ProgressDialogFragment progressDialog;
    private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);

    public static void start(Activity activity, Account account, SetupType setupType, ServiceType serviceType) {
        Intent intent = new Intent(activity, SmtpServerSettingsActivity.class);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("setupType", setupType);
        intent.putExtra("serviceType", serviceType);
        // The IMAP screen was started for a result: the setup's outcome goes back to its caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
    }

    public static Intent createEditIntent(Context context, Account account) {
        Intent intent = new Intent(context, SmtpServerSettingsActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("account", account.getUuid());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_outgoing);
        usernameField = (EditText) findViewById(R.id.account_username);
        passwordField = (EditText) findViewById(R.id.account_password);
        serverField = (EditText) findViewById(R.id.account_server);
        portField = (EditText) findViewById(R.id.account_port);
        securitySpinner = (Spinner) findViewById(R.id.account_security_type);
        authSpinner = (Spinner) findViewById(R.id.account_auth_type);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        account = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra("account"));
        setupType = (SetupType) getIntent().getSerializableExtra("setupType");
        serviceType = (ServiceType) getIntent().getSerializableExtra("serviceType");

        authTypeAdapter = AuthTypeAdapter.create(this);
        authSpinner.setAdapter(authTypeAdapter);
        ConnectionSecurityAdapter securityAdapter = ConnectionSecurityAdapter.create(this, ConnectionSecurity.values());
        securitySpinner.setAdapter(securityAdapter);

        // Spinner and field values survive recreation by themselves, so they are filled only once.
        if (savedInstanceState == null) {
            try {
                ServerSettings settings = backendManager.decodeTransportUri(account.getTransportUri());
                authSpinner.setSelection(authTypeAdapter.getPosition(settings.authenticationType), false);
                securitySpinner.setSelection(securityAdapter.getPosition(settings.connectionSecurity), false);
                usernameField.setText(settings.username);
                passwordField.setText(settings.password);
                serverField.setText(settings.host);
                portField.setText(settings.port != -1 ? Integer.toString(settings.port)
                        : Integer.toString(defaultPort(settings.connectionSecurity)));
            } catch (Exception e) {
                // A missing or unreadable transport URI leaves the form empty.
                Timber.w(e, "No usable SMTP settings");
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read after a recreation restored the selection, so the listener below sees no change.
        securityTypePosition = securitySpinner.getSelectedItemPosition();
        authTypeAdapter.setInsecureConnection(selectedSecurity() == ConnectionSecurity.NONE);
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (securityTypePosition != position) {
                    securityTypePosition = position;
                    ConnectionSecurity security = selectedSecurity();
                    authTypeAdapter.setInsecureConnection(security == ConnectionSecurity.NONE);
                    portField.setText(Integer.toString(defaultPort(security)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshNextButton();
            }
        };
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        serverField.addTextChangedListener(textWatcher);
        portField.addTextChangedListener(textWatcher);
        refreshNextButton();
    }

    @Override
    protected void onStart() {
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    private void refreshNextButton() {
        nextButton.setEnabled(ViewUtils.isFieldFilled(serverField) && ViewUtils.isFieldFilled(portField)
                && ViewUtils.isFieldFilled(usernameField) && ViewUtils.isFieldFilled(passwordField));
        ViewUtils.setAlpha(nextButton, nextButton.isEnabled() ? 255 : 128);
    }

    /**
     * 465 for SSL/TLS, the submission port 587 otherwise.
     */
    private static int defaultPort(ConnectionSecurity security) {
        return security == ConnectionSecurity.SSL_TLS_REQUIRED ? 465 : 587;
    }

    private ConnectionSecurity selectedSecurity() {
        return ((ConnectionSecurityItem) securitySpinner.getSelectedItem()).connectionSecurity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.next) {
            return;
        }
        try {
            ServerSettings settings = new ServerSettings("smtp", serverField.getText().toString(),
                    Integer.parseInt(portField.getText().toString()), selectedSecurity(),
                    ((AuthTypeItem) authSpinner.getSelectedItem()).authType,
                    usernameField.getText().toString(), passwordField.getText().toString(), null);
            account.setTransportUri(backendManager.createTransportUri(settings));
        } catch (Exception e) {
            Timber.e(e, "Failure");
            Toast.makeText(getApplication(), getString(R.string.account_setup_bad_uri, e.getMessage()),
                    Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog = ProgressDialogFragment.newInstanceWithMessage(getString(R.string.manual_setup_checking_outgoing));
        progressDialog.show(getSupportFragmentManager(), "progress");
        spiceManager.execute(new ServerCheckRequest(getApplicationContext(), account, false, true),
                new ServerCheckListener());
        hideKeyboard(usernameField);
    }

    private final class ServerCheckListener implements RequestListener<ServerCheckResponse> {
        @Override
        public void onRequestFailure(SpiceException e) {
            Timber.w(e, "Checking SMTP settings: unexpected error");
            progressDialog.dismiss();
            Toast.makeText(SmtpServerSettingsActivity.this, R.string.manual_setup_unexpected_error,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(ServerCheckResponse response) {
            progressDialog.dismiss();
            if (!response.isSuccess()) {
                Toast.makeText(SmtpServerSettingsActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
            } else if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
                preferences.saveAccount(account);
                finish();
            } else {
                setupNavigator.checkServerSettings(SmtpServerSettingsActivity.this, account, setupType, serviceType);
            }
        }
    }

    /** The account check's result is the setup's result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
