/*
 * Exchange server settings screen that acts purely as the view for `EasServerSettingsPresenter`.
 * It forwards lifecycle events, field edits, the Save click and dialog answers to the presenter,
 * and exposes getters, setters and show/hide methods that the presenter calls back. The intent
 * action chooses create or edit mode, and the presenter's own state round-trips through a
 * saved-instance `Bundle`. Results from device-admin, password and encryption screens are stored
 * in `onActivityResult` and handed to the presenter only in `onPostResume`, then cleared.
 */
package com.pelmetia.mobile.setup.eas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.helper.SimpleTextWatcher;
import com.melletix.k9.protocol.eas.Policy;
import com.melletix.k9.protocol.eas.PolicyException;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.common.ActivityNavigator;
import com.pelmetia.mobile.common.activity.BaseActivity;
import com.pelmetia.mobile.common.fragments.ConfirmDialogFragment;
import com.pelmetia.mobile.common.fragments.MessageDialogFragment;
import com.pelmetia.mobile.common.fragments.ProgressDialogFragment;
import com.pelmetia.mobile.setup.PolicySummary;
import com.pelmetia.mobile.setup.UnsupportedPolicyFormatter;

import java.util.Set;

/**
 * Exchange server settings form, used both to create and to edit an account.
 */
public class EasServerSettingsActivity extends BaseActivity implements
    View.OnClickListener,
    ConfirmDialogFragment.ConfirmDialogListener,
    EasSettingsView {
    /**
     * Intent actions that select the mode in `loadSettingsFromIntent`. Any other action closes the
     * screen.
     */
    private static final String ACTION_CREATE = "create";
    private static final String ACTION_EDIT = "edit";
    /**
     * Key for the nested `Bundle` that holds the presenter's state across recreation.
     */
    private static final String STATE_PRESENTER = "state_presenter";

    /**
     * These request codes must stay non-zero, because `onPostResume` treats 0 as "no pending
     * result".
     */
    private static final int REQUEST_ACTIVATE_DEVICE_ADMIN = 1;
    private static final int REQUEST_PASSWORD_SETUP = 2;
    private static final int REQUEST_SDCARD_ENCRYPTION = 3;

    /**
     * Id passed to the confirm dialog and checked in the dialog callbacks, so answers from other
     * dialogs are ignored.
     */
    private static final int DIALOG_POLICY_CONFIRM = 1;

    private final ActivityNavigator navigator = DI.get(ActivityNavigator.class);
    private EasServerSettingsPresenter presenter;

    private EditText hostnameField;
    private EditText usernameField;
    private EditText passwordField;
    private Button nextButton;

    /**
     * These hold a result between `onActivityResult` and the following `onPostResume`. A value of
     * 0 means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingResultCode;
    /**
     * After recreation this is recovered by the "progress" tag, so `hideProgress` can still
     * dismiss a dialog shown by the previous instance.
     */
    private ProgressDialogFragment progressDialog;

    public static void startForCreate(Activity from, Account account, String email, String username,
                                      String password, boolean hasDiscoveryFailed, int requestCode) {
        Intent i = new Intent(from, EasServerSettingsActivity.class);
        // The extra keys must match the keys read in loadSettingsFromIntent.
        i.setAction(ACTION_CREATE);
        i.putExtra("accountUuid", account.getUuid());
        i.putExtra("email", email);
        i.putExtra("username", username);
        i.putExtra("password", password);
        i.putExtra("automaticSetupFailed", hasDiscoveryFailed);
        from.startActivityForResult(i, requestCode);
    }

    public static void startForEdit(Activity from, Account account) {
        Intent i = createEditIntent(from, account);
        from.startActivity(i);
    }

    /**
     * Edit mode needs only the account UUID, and the presenter loads everything else for that
     * account.
     */
    public static Intent createEditIntent(Context context, Account account) {
        Intent i = new Intent(context, EasServerSettingsActivity.class);
        i.setAction(ACTION_EDIT);
        i.putExtra("accountUuid", account.getUuid());
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before `setContentView`, or Android throws. This one
        // enables the title-bar spinner used by `setLoading`.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.setup_eas_server_settings);

        bindViews();

        setupListeners();

        findProgressDialog();

        // The presenter must exist before `loadSettingsFromIntent`. On a first launch
        // `presenterState` is null, so the presenter starts from the intent data alone.
        presenter = EasServerSettingsPresenter.create(getApplicationContext(), this);

        SettingsReader presenterState = restoreState(savedInstanceState);
        loadSettingsFromIntent(getIntent(), presenterState);
    }

    /**
     * This returns null on a fresh start. After recreation it returns a reader over the bundle
     * written in `onSaveInstanceState`.
     */
    private SettingsReader restoreState(Bundle savedInstanceState) {
        SettingsReader presenterState = null;

        if (savedInstanceState != null) {
            Bundle stateData = savedInstanceState.getBundle(STATE_PRESENTER);
            presenterState = new BundleSettingsReader(stateData);
        }

        return presenterState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        BundleSettingsWriter stateWriter = new BundleSettingsWriter();
        // The presenter writes its fields into the writer, and the resulting bundle is stored
        // under the key that `restoreState` reads.
        presenter.saveState(stateWriter);
        outState.putBundle(STATE_PRESENTER, stateWriter.getBundle());
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();
    }

    @Override
    protected void onStop() {
        // The presenter is stopped before `super`, which mirrors `onStart`, where it starts after
        // `super`.
        presenter.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaching stops the presenter from calling back into a destroyed view.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than these three are ignored here.
        switch (requestCode) {
            case REQUEST_ACTIVATE_DEVICE_ADMIN:
            case REQUEST_PASSWORD_SETUP:
            case REQUEST_SDCARD_ENCRYPTION:
                pendingRequestCode = requestCode;
                pendingResultCode = resultCode;
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Results are acted on here rather than in `onActivityResult`, which runs before the
        // activity is resumed. That way presenter reactions that show dialogs or start activities
        // happen while the screen is fully active.
        switch (pendingRequestCode) {
            case REQUEST_ACTIVATE_DEVICE_ADMIN:
                // Only `RESULT_OK` counts as granted. A cancelled admin prompt gives
                // `RESULT_CANCELED`, which becomes `false`.
                boolean isPermissionGranted = (pendingResultCode == RESULT_OK);
                presenter.onPasswordStateChanged(isPermissionGranted);
                break;
            case REQUEST_PASSWORD_SETUP:
                // The password and encryption screens ignore the result code; the presenter
                // re-checks the device state itself.
                presenter.onEncryptionChecked();
                break;
            case REQUEST_SDCARD_ENCRYPTION:
                presenter.onStorageChecked();
                break;
        }

        // This clears the pending result so a later resume does not dispatch it a second time.
        pendingRequestCode = 0;
        pendingResultCode = 0;
    }

    @Override
    public void onDialogPositive(int id) {
        if (id == DIALOG_POLICY_CONFIRM) {
            presenter.setDeviceAdminEnabled(true);
        }
    }

    @Override
    public void onDialogNegative(int id) {
        if (id == DIALOG_POLICY_CONFIRM) {
            presenter.setDeviceAdminEnabled(false);
        }
    }

    /**
     * Dismissing the policy dialog is treated the same as declining it.
     */
    @Override
    public void onDialogCancel(int id) {
        onDialogNegative(id);
    }

    private void loadSettingsFromIntent(Intent intent, SettingsReader presenterState) {
        String action = intent.getAction();
        String accountUuid = intent.getStringExtra("accountUuid");

        if (ACTION_CREATE.equals(action)) {
            String email = intent.getStringExtra("email");
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            boolean automaticSetupFailed = intent.getBooleanExtra("automaticSetupFailed", false);
            presenter.createAccount(presenterState, accountUuid, email, username, password,
                automaticSetupFailed);
        } else if (ACTION_EDIT.equals(action)) {
            presenter.editAccount(presenterState, accountUuid);
        } else {
            // A missing or unknown action means there is no account to work on, so the screen
            // closes.
            finish();
        }
    }

    private void bindViews() {
        hostnameField = (EditText) findViewById(R.id.setup_eas_hostname);
        usernameField = (EditText) findViewById(R.id.setup_eas_username);
        passwordField = (EditText) findViewById(R.id.setup_eas_password);
        nextButton = (Button) findViewById(R.id.next);
    }

    private void setupListeners() {
        FieldTextWatcher textWatcher = new FieldTextWatcher();

        hostnameField.addTextChangedListener(textWatcher);
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        EnterKeyListener enterKeyListener = new EnterKeyListener();
        passwordField.setOnEditorActionListener(enterKeyListener);

        nextButton.setOnClickListener(this);
    }

    /**
     * This picks up a progress dialog restored by the fragment manager after recreation, if there
     * is one.
     */
    private void findProgressDialog() {
        progressDialog = (ProgressDialogFragment)
            getSupportFragmentManager().findFragmentByTag("progress");
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            presenter.onSave();
        }
    }

    @Override
    public String getServerHost() {
        return hostnameField.getText().toString();
    }

    @Override
    public void setServerHost(String value) {
        hostnameField.setText(value);
    }

    @Override
    public String getUserName() {
        return usernameField.getText().toString();
    }

    @Override
    public void setUserName(String value) {
        usernameField.setText(value);
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    @Override
    public void setPassword(String value) {
        passwordField.setText(value);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // This only has an effect because the indeterminate-progress window feature was requested
        // in `onCreate`.
        setProgressBarIndeterminateVisibility(isLoading);
    }

    @Override
    public void showSetupPrompt() {
        String title = getString(R.string.dialog_manual_setup_title);
        String message = getString(R.string.dialog_manual_eas_setup_message);
        MessageDialogFragment fragment =
            MessageDialogFragment.newInstance(title, message);
        fragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void showChecking() {
        showProgress(getString(R.string.progress_checking_server_settings));
    }

    @Override
    public void showSyncFinished() {
        showProgress(getString(R.string.progress_setting_up_account));
    }

    private void showProgress(String message) {
        // The "progress" tag is what `findProgressDialog` searches for after recreation.
        progressDialog = ProgressDialogFragment.newInstanceWithMessage(message);
        progressDialog.show(getSupportFragmentManager(), "progress");
    }

    @Override
    public void hideProgress() {
        // This is a no-op when no progress dialog is showing, so the presenter can call it freely.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showConnectionError() {
        String message = getString(R.string.server_settings_unknown_error);
        showToast(message);
    }

    @Override
    public void showWrongSettings() {
        String message = getString(R.string.server_settings_server_connection_error);
        showToast(message);
    }

    @Override
    public void showSyncError() {
        String message = getString(R.string.server_settings_account_setup_error);
        showToast(message);
    }

    @Override
    public void showPolicyError(PolicyException e) {
        Policy policy = e.getPolicy();

        String title = getString(R.string.dialog_security_administration_title);
        String message = buildRejectionMessage(policy);

        MessageDialogFragment fragment =
            MessageDialogFragment.newInstance(title, message);

        fragment.show(getSupportFragmentManager(), null);
    }

    private String buildRejectionMessage(Policy policy) {
        // The field may be null, and the formatter then returns "", so the message still builds.
        Set<Policy.Unsupported> unsupportedPolicies = policy.unsupportedPolicies;
        String formattedUnsupportedItems =
            UnsupportedPolicyFormatter.create(this).format(unsupportedPolicies);
        return getString(R.string.dialog_security_administration_rejection_message_format,
            formattedUnsupportedItems);
    }

    @Override
    public void showAccessDenied() {
        String title = getString(R.string.error_title_access_denied);
        String message = getString(R.string.error_message_access_denied);

        MessageDialogFragment fragment =
            MessageDialogFragment.newInstance(title, message);

        fragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void showPolicy(Policy policy) {
        PolicySummary summaryFormatter = PolicySummary.create(this);
        // When the policy enforces none of the four checked rules, the summary is empty, but the
        // dialog is still shown.
        String formattedPolicy = summaryFormatter.describe(policy);

        String title = getString(R.string.dialog_security_administration_title);
        String message = getString(R.string.dialog_security_administration_accept_message, formattedPolicy);
        String okButton = getString(R.string.continue_action);
        String cancelButton = getString(R.string.cancel_action);

        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
            DIALOG_POLICY_CONFIRM,
            title,
            message,
            okButton,
            cancelButton);

        fragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void setSaveEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
    }

    @Override
    public void openActivationSetup(Account account) {
        navigator.openActivationSetup(this, account);
        // Finishing here takes this form off the back stack once setup moves on to activation.
        finish();
    }

    @Override
    public void startDeviceAdminActivity(Intent intent) {
        // The request codes used here route the results back through `onActivityResult` and
        // `onPostResume`.
        startActivityForResult(intent, REQUEST_ACTIVATE_DEVICE_ADMIN);
    }

    @Override
    public void requestPasswordSetup(Intent intent) {
        startActivityForResult(intent, REQUEST_PASSWORD_SETUP);
    }

    @Override
    public void requestEncryptionActivity(Intent intent) {
        startActivityForResult(intent, REQUEST_SDCARD_ENCRYPTION);
    }

    private class FieldTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Every text change in the host, username or password field triggers `refresh`.
            presenter.refresh();
        }
    }

    private class EnterKeyListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME "done" action is handled. Returning false for others leaves them to the
            // default handling.
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;

            // Save is only triggered if the button is enabled, so the keyboard cannot bypass a
            // disabled button. The action is still consumed either way.
            if (nextButton.isEnabled()) nextButton.performClick();
            return true;
        }
    }
}
