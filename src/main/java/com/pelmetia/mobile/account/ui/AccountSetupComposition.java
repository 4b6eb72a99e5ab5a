/*
 * Edits an account's display name, sender address, always-Bcc address and signature. onCreate
 * finds the account by the UUID in the intent, or in the saved state after recreation, fills the
 * fields and lets the checkbox show or hide the signature section. Both the back key and the Up
 * button write the fields into the account and save it before closing.
 */
package com.pelmetia.mobile.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.common.activity.BaseActivity;

public class AccountSetupComposition extends BaseActivity {
  private EditText emailEdit;
  private EditText alwaysBccEdit;
  private EditText nameEdit;
  private CheckBox useSignatureCheck;
  private LinearLayout signatureLayout;
  private EditText signatureEdit;
  private RadioButton beforeQuotedRadio;
  private RadioButton afterQuotedRadio;
  private Account account;


  public static void start(Activity fromActivity, Account account) {
    Intent intent = new Intent(fromActivity, AccountSetupComposition.class);
    intent.setAction(Intent.ACTION_EDIT);
    // The extra key "account" holds the UUID; onCreate reads the same key, as does the saved
    // state.
    intent.putExtra("account", account.getUuid());
    fromActivity.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String accountUuid = getIntent().getStringExtra("account");
    account = Preferences.getPreferences(this).getAccount(accountUuid);
    setContentView(R.layout.account_setup_composition);
    setupActionBar();
    // After recreation, the UUID from the saved state replaces the one from the intent.
    if (savedInstanceState != null && savedInstanceState.containsKey("account")) {
      String accountUUid = savedInstanceState.getString("account");
      account = Preferences.getPreferences(this).getAccount(accountUUid);
    }
    if (account == null) {
      // With no account, the activity closes and no views are bound.
      finish();
    } else {
      nameEdit = (EditText) findViewById(R.id.account_name);

      nameEdit.setText(account.getDescription());
      emailEdit = (EditText) findViewById(R.id.account_email);
      emailEdit.setText(account.getEmail());
      alwaysBccEdit = (EditText) findViewById(R.id.account_always_bcc);
      alwaysBccEdit.setText(account.getAlwaysBcc());
      signatureLayout = (LinearLayout) findViewById(R.id.account_signature_layout);
      useSignatureCheck = (CheckBox) findViewById(R.id.account_signature_use);
      final boolean useSignature = account.getSignatureUse();
      // The box is checked before the listener is attached, so no callback fires during setup.
      useSignatureCheck.setChecked(useSignature);
      useSignatureCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            signatureLayout.setVisibility(View.VISIBLE);
            // Checking the box again reloads the stored signature and position, replacing any
            // unsaved edits.
            signatureEdit.setText(account.getSignature());
            boolean defaultQuotedTextShown = account.isSignatureBeforeQuotedText();
            beforeQuotedRadio.setChecked(defaultQuotedTextShown);
            afterQuotedRadio.setChecked(!defaultQuotedTextShown);
          } else {
            signatureLayout.setVisibility(View.GONE);
          }
        }
      });
      signatureEdit = (EditText) findViewById(R.id.account_signature);
      beforeQuotedRadio = (RadioButton) findViewById(R.id.account_signature_location_before_quoted_text);
      afterQuotedRadio = (RadioButton) findViewById(R.id.account_signature_location_after_quoted_text);
      if (useSignature) {
        signatureEdit.setText(account.getSignature());
        boolean defaultQuotedTextShown = account.isSignatureBeforeQuotedText();
        beforeQuotedRadio.setChecked(defaultQuotedTextShown);
        afterQuotedRadio.setChecked(!defaultQuotedTextShown);
      } else {
        // With the signature off at start, the section is hidden and its fields stay empty.
        signatureLayout.setVisibility(View.GONE);
      }
    }
  }

  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void saveAccount() {
    account.setEmail(emailEdit.getText().toString());
    account.setAlwaysBcc(alwaysBccEdit.getText().toString());
    account.setDescription(nameEdit.getText().toString());

    account.setSignatureUse(useSignatureCheck.isChecked());
    // When the box is unchecked, the stored signature text and position are left as they were.
    if (useSignatureCheck.isChecked()) {

      account.setSignature(signatureEdit.getText().toString());
      boolean isDefaultQuotedTextShown = beforeQuotedRadio.isChecked();
      account.setSignatureBeforeQuotedText(isDefaultQuotedTextShown);
    }
    Preferences.getPreferences(this).saveAccount(account);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Saving comes before super, so changes are stored before the screen closes.
    saveAccount();
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The UUID is stored so that a recreated activity loads the same account.
    outState.putSerializable("account", account.getUuid());
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result, whatever its codes, saves the account as it is in memory and closes this screen.
    Preferences.getPreferences(this).saveAccount(account);
    finish();
  }

}
