/*
 * Shows the settings of one account, found by the UUID in the launching intent, and opens nested
 * preference screens inside the same fragment instead of in new screens. onPreferenceStartScreen
 * swaps a sub screen in and counts how deep the user is. The back key and the Up button step back
 * one parent screen at a time, and only at depth zero close the activity. The fragment reads the
 * account through getAccount().
 */
package com.pelmetia.mobile.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.common.activity.BaseActivity;

public class AccountSettingsActivity extends BaseActivity
  implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

  /**
   * The UUID goes in the "accountUuid" extra, the same key onCreate reads back.
   */
  public static void start(Activity fromActivity, Account account) {
    Intent intent = new Intent(fromActivity, AccountSettingsActivity.class);
    intent.putExtra("accountUuid", account.getUuid());
    fromActivity.startActivity(intent);
  }

  private Account account;
  private AccountSettingsFragment fragment;
  /**
   * Counts the sub screens entered below the root; zero means the root screen is showing.
   */
  private int screenDepth = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_settings);
    setupActionBar();

    String accountUuid = getIntent().getStringExtra("accountUuid");
    // The account comes from the shared Preferences store by UUID; null if no account has that
    // UUID.
    account = DI.get(Preferences.class).getAccount(accountUuid);
    if (account == null) {
      // finish() only schedules the close, so the fragment lookup below still runs.
      finish();
    }
    fragment = findFragment();
  }

  private AccountSettingsFragment findFragment() {
    return  (AccountSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.account_settings_fragment);
  }

  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    } else {
      throw new RuntimeException("getSupportActionBar() == null");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up is routed through onBackPressed, so it also leaves a sub screen before it leaves the
      // activity.
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    if (screenDepth == 0) {
      // At the root screen the normal back handling runs and closes the activity.
      super.onBackPressed();
    } else {
      // Leave the current sub screen
      PreferenceScreen rootScreen = (PreferenceScreen) fragment.getPreferenceScreen().getParent();
      screenDepth--;
      // The parent is put back into the same fragment, so the list shows the level above again.
      fragment.setPreferenceScreen(rootScreen);
    }
  }

  @Override
  public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
    // Display sub screen in the preference list
    screenDepth++;
    fragment.setPreferenceScreen(preferenceScreen);
    // Returning true tells the preference library that the screen change was handled here.
    return true;
  }

  Account getAccount() {
    return account;
  }

}
