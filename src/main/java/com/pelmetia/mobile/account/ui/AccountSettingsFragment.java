/*
 * Builds the settings list for one account once the host activity exists. It loads the account,
 * its stored settings, the account type and upload support, then fills each preference and removes
 * entries that do not apply. Removed entries are sync windows for non-EAS accounts, upload of sent
 * mail without upload support, the outgoing server for EAS accounts or locked server settings, and
 * the developer options. Sync window changes are written right away on one background thread and
 * raise a per-folder flag; onPause later syncs each flagged folder. Confirming the delete dialog
 * removes the account and returns to the default inbox.
 */
package com.pelmetia.mobile.account.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.NotificationSetting;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Folder;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.EnvironmentConfig;
import com.pelmetia.mobile.account.AccountRemover;
import com.pelmetia.mobile.account.EasAccountKt;
import com.pelmetia.mobile.account.EasRetryTrackerProvider;
import com.pelmetia.mobile.account.EasRetryTracker;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.account.PelmetiaSettings;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.AnalyticsInitializer;
import com.pelmetia.mobile.api.accounts.AccountsServiceProvider;
import com.pelmetia.mobile.api.acm.AcmServiceProvider;
import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.pelmetia.mobile.auth.AuthPreferences;
import com.pelmetia.mobile.common.ActivityNavigator;
import com.pelmetia.mobile.common.fragments.ConfirmDialogFragment;
import com.pelmetia.mobile.common.state.BooleanFlag;
import com.pelmetia.mobile.fragment.BaseActivityFragment;
import com.pelmetia.mobile.setup.CheckServerSettingsActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills the settings list from the account and its stored settings, and writes them back in onPause().
 * While the account is being deleted, nothing is written back.
 */
public class AccountSettingsFragment extends BaseActivityFragment<AccountSettingsActivity>
implements ConfirmDialogFragment.ConfirmDialogListener {
  /**
   * All collaborators come from DI when the fragment is constructed, before any lifecycle callback
   * runs.
   */
  private final MessagingController messagingController = DI.get(MessagingController.class);
  private final PelmetiaSettingsRepository settingsRepository = DI.get(PelmetiaSettingsRepository.class);
  private final ActivityNavigator accountNavigator = DI.get(ActivityNavigator.class);
  private final Preferences preferences = DI.get(Preferences.class);
  private final AnalyticsInitializer analytics = DI.get(AnalyticsInitializer.class);
  private final EasRetryTrackerProvider retryTrackerProvider = DI.get(EasRetryTrackerProvider.class);
  private final AccountRemover accountRemover = DI.get(AccountRemover.class);
  /**
   * The next four fields are filled by loadAccountState and stay unset until onActivityCreated.
   */
  private Account account;
  private boolean isEasAccount;
  private PelmetiaSettings pelmetiaAccountSettings;
  private boolean isPushEnabled;
  /**
   * Set only by deleteAccount; once true, onPause stops writing settings back.
   */
  private boolean finishing = false;
  /**
   * The widgets are kept as fields so that saveSettings can read their current state in onPause.
   */
  private CheckBoxPreference notifyPref;
  private CheckBoxPreference secureNotifyPref;
  private CheckBoxPreference vibratePref;
  private ListPreference vibratePatternPref;
  private ListPreference vibrateTimesPref;
  private CheckBoxPreference usageDataPref;
  private CheckBoxPreference uploadSentPref;
  /**
   * Only set for EAS accounts; the sync window listeners are the only code that uses it.
   */
  private EasRetryTracker retryTracker;
  /**
   * Each flag is raised when a sync window is changed away from its loaded value, and is read by
   * updateFolderSettings.
   */
  private BooleanFlag syncInboxFlag = BooleanFlag.of(false);
  private BooleanFlag syncSentFlag = BooleanFlag.of(false);
  private BooleanFlag syncTrashFlag = BooleanFlag.of(false);
  /**
   * A single thread runs the retry count writes in submission order, off the UI thread. It is
   * created in onCreate and shut down in onDestroy.
   */
  private ExecutorService executor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A new executor is made for each fragment instance, matching the shutdown in onDestroy.
    executor = Executors.newSingleThreadExecutor();
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setPreferencesFromResource(R.xml.account_settings_preferences, rootKey);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    disableItemAnimations();
  }

  private void disableItemAnimations() {
    // A null item animator makes the list show added or removed rows without animation.
    getListView().setItemAnimator(null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // This must run first, because every setup step below reads account, isEasAccount,
    // isPushEnabled or pelmetiaAccountSettings.
    loadAccountState();

    setupIncomingPrefs();
    setupComposition();
    setupVibration();
    setupUsageData();
    setupDeleteAction();
    setupDeveloperOptions();
    setupMainScreen();
  }

  @Override
  public void onDestroy() {
    // shutdown still runs retry count writes already queued, but takes no new ones.
    executor.shutdown();

    super.onDestroy();
  }

  private void loadAccountState() {
    account = getHostActivity().getAccount();
    // getAccountUuid reads account, so account must be assigned on the line before.
    loadPelmetiaSettings(getAccountUuid());
    isEasAccount = EasAccountKt.isEasAccount(account);
    // This value decides both whether the upload sent messages checkbox is shown and whether
    // saveSettings writes it.
    isPushEnabled = messagingController.supportsUpload(account);
  }

  private void loadPelmetiaSettings(String accountUuid) {
    pelmetiaAccountSettings = settingsRepository.loadSettings(accountUuid);
  }

  private void setupIncomingPrefs() {
    // Sync windows are bound first, before the incoming entry gets its click listener.
    setupSyncWindows();

    findPreference("incoming").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        openIncomingSettings();
        return true;
      }
    });
  }

  private void setupSyncWindows() {
    // Only EAS accounts get a retry tracker. Other accounts never bind the three sync window
    // entries, and retryTracker stays null.
    if (EasAccountKt.isEasAccount(account)) {
      retryTracker = retryTrackerProvider.getRetryTracker(account);

      bindSyncWindow("sync_window_inbox", account.getInboxFolder(), syncInboxFlag);
      bindSyncWindow("sync_window_sent", account.getSentFolder(), syncSentFlag);
      bindSyncWindow("sync_window_trash", account.getTrashFolder(), syncTrashFlag);
    } else {
      // The three sync window entries sit under the incoming_prefs screen, so they are removed
      // from there.
      PreferenceScreen parent = (PreferenceScreen) findPreference("incoming_prefs");

      parent.removePreference(findPreference("sync_window_inbox"));
      parent.removePreference(findPreference("sync_window_sent"));
      parent.removePreference(findPreference("sync_window_trash"));
    }
  }

  private void bindSyncWindow(final String prefKey, final String folderName, final BooleanFlag flag) {
    // The count read at bind time is captured by the listener below as the baseline for the dirty
    // check.
    final int retryCount = retryTracker.getRetryCount(folderName);

    final ListPreference listPref = (ListPreference) findPreference(prefKey);
    listPref.setValue(String.valueOf(retryCount));
    // The summary shows the display label that matches the stored value, not the raw number.
    listPref.setSummary(listPref.getEntry());
    listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Picking the value already shown does nothing: no write is queued and the flag is not
        // changed.
        if (!newValue.equals(listPref.getValue())) {
          String newValueString = newValue.toString();
          listPref.setValue(newValueString);
          listPref.setSummary(listPref.getEntry());

          // The list values are integer strings; parseInt turns them into the count to store.
          final int updatedValue = Integer.parseInt(newValueString);
          // The write runs off the UI thread; with a single thread, quick changes land in the
          // order they were made.
          executor.submit(new Runnable() {
            @Override
            public void run() {
              retryTracker.setRetryCount(folderName, updatedValue);
            }
          });
          // Mark the folder for a new sync when the value differs from the stored one
          boolean isDirty = retryCount != updatedValue;
          // For example, with 3 loaded, picking 5 raises the flag; picking 3 again lowers it,
          // though a write of 3 is still queued.
          flag.setEnabled(isDirty);
        }
        // Returning false tells the framework not to apply newValue itself, because value and
        // summary were already set above.
        return false;
      }
    });
  }

  private void setupComposition() {
    findPreference("composition").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        openComposition();
        return true;
      }
    });

    PreferenceScreen composingPrefs = (PreferenceScreen) findPreference("composing");
    uploadSentPref = (CheckBoxPreference) findPreference("upload_sent_messages");
    // When upload is not supported, the checkbox is removed and saveSettings skips it under the
    // same condition.
    if (isPushEnabled) {
      uploadSentPref.setChecked(account.isUploadSentMessages());
    } else {
      composingPrefs.removePreference(uploadSentPref);
    }

    if (isEasAccount) {
      // EAS accounts get no separate outgoing server entry.
      hideOutgoingPref();
    } else {
      findPreference("outgoing").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          openOutgoingSettings();
          return true;
        }
      });
    }
  }

  private void setupVibration() {
    notifyPref = (CheckBoxPreference) findPreference("account_notify");
    notifyPref.setChecked(account.isNotifyNewMail());

    secureNotifyPref = (CheckBoxPreference) findPreference("account_notify_secure");
    // This value comes from the stored settings, not from the Account object.
    secureNotifyPref.setChecked(pelmetiaAccountSettings.isNotifySecureMessagesOnly());

    vibratePref = (CheckBoxPreference) findPreference("account_vibrate");
    vibratePref.setChecked(account.getNotificationSetting().shouldVibrate());

    vibratePatternPref = (ListPreference) findPreference("account_vibrate_pattern");
    vibratePatternPref.setValue(String.valueOf(account.getNotificationSetting().getVibratePattern()));
    vibratePatternPref.setSummary(vibratePatternPref.getEntry());
    vibratePatternPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        String patternName = newValue.toString();
        // The index of the chosen value picks the matching label from the entries array for the
        // summary.
        int patternIndex = vibratePatternPref.findIndexOfValue(patternName);

        vibratePatternPref.setSummary(vibratePatternPref.getEntries()[patternIndex]);
        vibratePatternPref.setValue(patternName);

        // The preview reads both list values, so it plays the new pattern with the current repeat
        // count.
        vibrateFor(preference);
        return false;
      }
    });

    vibrateTimesPref = (ListPreference) findPreference("account_vibrate_times");
    vibrateTimesPref.setValue(String.valueOf(account.getNotificationSetting().getVibrateTimes()));
    // Unlike the pattern list, the summary here is the raw number, not an entry label.
    vibrateTimesPref.setSummary(String.valueOf(account.getNotificationSetting().getVibrateTimes()));
    vibrateTimesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        String timesName = newValue.toString();

        vibrateTimesPref.setSummary(timesName);
        vibrateTimesPref.setValue(timesName);

        // The new count is already set, so the preview uses it together with the current pattern.
        vibrateFor(preference);
        return false;
      }
    });
  }

  private void setupUsageData() {
    usageDataPref = (CheckBoxPreference) findPreference("feedback_send_usage_data");
    usageDataPref.setChecked(pelmetiaAccountSettings.isSendUsageFeedback());
  }

  private void setupDeleteAction() {
    findPreference("delete_account_action").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        showDeleteConfirmation();
        return true;
      }
    });
  }

  private void showDeleteConfirmation() {
    // Request code 1 is the code onDialogPositive checks before deleting.
    ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(1,
      String.format(Locale.getDefault(), getString(R.string.confirm_dialog_delete_format), account.getDescription()),
      getString(R.string.confirm_dialog_are_you_sure),
      getString(R.string.delete_action),
      getString(R.string.cancel_action));

    FragmentManager fragmentManager = getFragmentManager();
    // With no fragment manager, the dialog is not shown and the click does nothing.
    if (fragmentManager != null) {
      // Setting this fragment as the target lets the dialog call back into this fragment's
      // listener methods.
      confirmDialog.setTargetFragment(this, 1);
      confirmDialog.show(fragmentManager, null);
    }
  }

  private void setupDeveloperOptions() {
    ListPreference developerOptionsEnvPreference = (ListPreference) findPreference("developer_options_env_pref");
    // The list starts on the environment currently active in EnvironmentConfig.
    developerOptionsEnvPreference.setValue(EnvironmentConfig.getEnvironment().getPreferenceKey());
    developerOptionsEnvPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // After switching, the two service singletons are reset and the analytics key is updated,
        // so later calls use the new environment. Activation is then retried for this account.
        EnvironmentConfig.setEnvironment(EnvironmentConfig.Environment.fromPreferenceKey((String) newValue));
        AccountsServiceProvider.resetInstance();
        AcmServiceProvider.resetInstance();
        Analytics.getInstance().updateApiKey();

        CheckServerSettingsActivity.startRetryActivation(getActivity(), account, false);

        // Returning true lets the list preference store the chosen value.
        return true;
      }
    });

    findPreference("developer_options_crash").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Clicking this entry raises an uncaught exception on the UI thread.
        throw new RuntimeException("Uncaught exception test");
      }
    });

    findPreference("invalidate_app_id").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        AppIdBundle appIdBundle = UserSettingsManager.getCachedAppIdBundle();
        // Without a cached bundle nothing changes and no toast is shown.
        if (appIdBundle != null) {
          String invalidUUID  = "00000000-0000-4000-8000-000000000000";
          appIdBundle.setAppId(invalidUUID);
          // The same replacement id is written to the cached bundle and to the account settings,
          // and the account is then saved.
          UserSettingsManager.storeAppIdBundle(appIdBundle);
          settingsRepository.setAppId(pelmetiaAccountSettings, invalidUUID);
          saveAccount();

          Toast.makeText(getActivity(), "AppId invalidated", Toast.LENGTH_SHORT).show();
        }
        return true;
      }
    });
  }

  private void setupMainScreen() {
    PreferenceScreen main = (PreferenceScreen)findPreference("main");

    // isDeveloperOptionsHidden returns false, so this branch runs on every call and the developer
    // options entry is removed.
    if (!isDeveloperOptionsHidden()) {
      main.removePreference(findPreference("developer_options"));
    }

    if (hasLockedServerSettings()) {
      // With locked server settings, both the incoming screen and the outgoing entry are removed.
      main.removePreference(findPreference("incoming_prefs"));
      hideOutgoingPref();
    }
  }

  private void hideOutgoingPref() {
    PreferenceScreen composing = (PreferenceScreen)findPreference("composing");
    Preference outgoingPref = findPreference("outgoing");
    // For EAS accounts setupComposition has already removed the outgoing entry, so findPreference
    // returns null and nothing more is done.
    if (composing != null && outgoingPref != null) {
      composing.removePreference(outgoingPref);
    }
  }

  @Override
  public void onPause() {
    // Skipped once deletion has started, so a removed account is not saved again.
    if (!finishing) {
      saveSettings();
    }

    super.onPause();
  }

  private void saveSettings() {
    String accountUuid = getAccountUuid();
    // Account fields change only in memory here, while the repository calls write at once; the
    // single saveAccount at the end stores the account.
    account.setNotifyNewMail(notifyPref.isChecked());
    settingsRepository.setNotifySecureMessagesOnly(accountUuid, secureNotifyPref.isChecked());
    boolean sendUsageFeedback = usageDataPref.isChecked();
    settingsRepository.setSendUsageFeedback(accountUuid, sendUsageFeedback);

    // Runs after the usage feedback choice has been stored for this account.
    analytics.initializeForAccount(accountUuid);

    account.getNotificationSetting().setVibrate(vibratePref.isChecked());
    // Both lists hold integer strings, which are parsed into the stored pattern and repeat count.
    account.getNotificationSetting().setVibratePattern(Integer.parseInt(vibratePatternPref.getValue()));
    account.getNotificationSetting().setVibrateTimes(Integer.parseInt(vibrateTimesPref.getValue()));

    if (isPushEnabled) {
      // Written only under the same condition that kept the checkbox in the list.
      account.setUploadSentMessages(uploadSentPref.isChecked());
    }
    // Flags are not cleared here, so each later pause while a flag is set requests that sync
    // again.
    updateFolderSettings();
    saveAccount();
  }

  private void saveAccount() {
    preferences.saveAccount(account);
  }

  private void updateFolderSettings() {
    if (syncInboxFlag.isEnabled()) {
      // The null listener and folder are cast to pick one synchronizeMailbox overload.
      messagingController.synchronizeMailbox(account, account.getInboxFolder(), (MessagingListener) null, (Folder) null);
    }

    if (syncSentFlag.isEnabled()) {
      messagingController.synchronizeMailbox(account, account.getSentFolder(), (MessagingListener) null, (Folder) null);
    }

    if (syncTrashFlag.isEnabled()) {
      messagingController.synchronizeMailbox(account, account.getTrashFolder(), (MessagingListener) null, (Folder) null);
    }
  }

  private void openComposition() {
    accountNavigator.editCompositionSettings(getActivity(), account);
  }

  private void openIncomingSettings() {
    // The incoming settings editor depends on the account type.
    if (EasAccountKt.isEasAccount(account)) {
      accountNavigator.editEasSettings(getActivity(), account);
    } else {
      accountNavigator.editImapSettings(getActivity(), account);
    }
  }

  private void openOutgoingSettings() {
    accountNavigator.editSmtpSettings(getActivity(), account);
  }

  private void deleteAccount() {
    // This must be set before anything else, so that onPause() skips saving settings.
    finishing = true;
    accountRemover.removeAccount(account);

    Activity fromActivity = getActivity();
    // If the fragment is no longer attached, the account is still removed but no navigation
    // happens.
    if (fromActivity != null) {
      accountNavigator.openDefaultInbox(fromActivity);
      fromActivity.finish();
    }
  }

  private void vibrateFor(Preference preference) {
    Vibrator vibrator = (Vibrator) preference.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator != null) {
      // A repeat index of -1 plays the pattern once without repeating.
      vibrator.vibrate(NotificationSetting.getVibration(
        Integer.parseInt(vibratePatternPref.getValue()),
        Integer.parseInt(vibrateTimesPref.getValue())), -1);
    }
  }

  private boolean isDeveloperOptionsHidden() {
    return false;
  }

  private boolean hasLockedServerSettings() {
    // Uses getActivity(), so it must run while the fragment is attached, as it is from
    // onActivityCreated.
    return new AuthPreferences(getActivity().getApplicationContext()).hasLockedServerSettings(getAccountUuid());
  }

  private String getAccountUuid() {
    return account.getUuid();
  }

  @Override
  public void onDialogPositive(int requestCode) {
    // Only the delete dialog, which uses request code 1, leads to an action.
    if (requestCode == 1) {
      deleteAccount();
    }
  }

  @Override
  public void onDialogNegative(int requestCode) {
  }

  @Override
  public void onDialogCancel(int requestCode) {
  }
}
