/*
 * Runs the security options dialog for a message: a secure-compose switch, revoke and enable
 * actions, and option items for print, forward, copy and expiration. The visible sections depend
 * on a view state that arrives as a SecurityOptionsStateEvent on the EventBus, and is also applied
 * once when the dialog is built. Owner states fill the items from a sticky ContractEvent's
 * authorizations and end date, and the secure-compose state fills them from a sticky
 * SecurityOptionsEvent. Items the account is not permitted to use are switched off, and their
 * clicks open an upgrade or an admin-disabled dialog. On Done the item states are copied into one
 * shared SecurityOptions object, which is posted as a sticky SecurityOptionsEvent, and a
 * LockStateEvent is posted. The expiration date is picked in a separate dialog whose result
 * returns through onActivityResult with request code 1.
 */
package com.pelmetia.mobile.messages.security_options;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.api.dto.SecurityOptions;
import com.pelmetia.mobile.common.DateFormatter;
import com.pelmetia.mobile.common.RelativeDateInfo;
import com.pelmetia.mobile.events.ContractEvent;
import com.pelmetia.mobile.events.EnabledEvent;
import com.pelmetia.mobile.events.ErrorEvent;
import com.pelmetia.mobile.events.FlagEvent;
import com.pelmetia.mobile.events.LockStateEvent;
import com.pelmetia.mobile.events.SecurityOptionsEvent;
import com.pelmetia.mobile.events.SecurityOptionsStateEvent;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class SecurityOptionsDialogFragment extends DialogFragment {

  private LinearLayout optionsContainer;
  private View revokeOption;
  private View enableOption;
  private View copyContainer;
  private View printingContainer;
  private String[] relativeDateUnits;
  private TextView stateLabel;
  private View toggleView;
  /**
   * Replaced in onCreate by the argument or saved ordinal, and again by every
   * SecurityOptionsStateEvent; it also selects which publish method Done uses.
   */
  private SecurityOptionsViewState viewState = SecurityOptionsViewState.OWNER_ENABLED;
  /**
   * While true, applyStoredOptions ignores the sticky SecurityOptionsEvent.
   */
  private boolean firstOpen = true;
  /**
   * Working options object; buildOptionsFromContract replaces it with a fresh instance,
   * applyStoredOptions replaces it with the event's options, and the Done button posts it.
   */
  private SecurityOptions securityOptions;
  /**
   * Keyed by "print", "forward", "copy" and "expiration"; these keys double as permission type
   * names and as SecurityOptions option keys. It stays empty until onCreateDialog fills it.
   */
  private Map<String, SecurityOptionMenuItem> optionItems;
  private Contract contract;
  private SwitchCompat secureSwitch;
  /**
   * Set only by loadContract; it is sent with the FlagEvent and ErrorEvent, and it filters
   * incoming ContractEvents.
   */
  private String policyId;
  private String userId;
  private boolean multipleSecureMessages = false;
  /**
   * Set to true when a picked date is applied; only publishOptions copies it into the options.
   */
  private Boolean customExpirationDate = false;
  /**
   * Last date picked, or null after it is cleared; saveCurrentOptions re-applies it whenever the
   * state changes.
   */
  DateTime expirationDate;
  /**
   * Null until the forwarding item reports a change; after that it holds the item's reported
   * value, which saveCurrentOptions copies into setDisableForwarding.
   */
  Boolean forwardingDisabled;

  /**
   * The state is stored as its enum ordinal; "view_first_open" is not stored, so onCreate reads
   * false for it.
   */
  public static SecurityOptionsDialogFragment newInstance(SecurityOptionsViewState state, String userId,
                                                          boolean multipleMessages) {
    SecurityOptionsDialogFragment dialog = new SecurityOptionsDialogFragment();
    Bundle args = new Bundle();
    args.putInt("view_state_key", state.ordinal());
    args.putString("arg_user_id", userId);
    args.putBoolean("multiple_secure_messages", multipleMessages);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * No multiple-messages flag is stored here, so multipleSecureMessages keeps its default of
   * false.
   */
  public static SecurityOptionsDialogFragment newInstanceFirstOpen(SecurityOptionsViewState state,
                                                                   String userId,
                                                                   boolean firstOpen) {
    SecurityOptionsDialogFragment dialog = new SecurityOptionsDialogFragment();
    Bundle args = new Bundle();
    args.putInt("view_state_key", state.ordinal());
    args.putBoolean("view_first_open", firstOpen);
    args.putString("arg_user_id", userId);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with the unregister in onDestroy; because the instance is retained, the registration
    // lasts across configuration changes.
    EventBus.getDefault().register(this);


    Integer viewStateOrdinal = null;
    Boolean viewFirstOpenValue = null;

    // Keep this instance across configuration changes.
    setRetainInstance(true);

    // Setting the style.
    setStyle(0, 0);

    // Saved state is read after the arguments, so a recreated dialog keeps the state it had.
    Bundle bundle = getArguments();
    if (bundle != null) {
      // getInt returns 0 when the key is absent, which selects the first enum constant.
      viewStateOrdinal = bundle.getInt("view_state_key");
      // getBoolean returns false when the key is absent, so dialogs made by newInstance end up
      // with firstOpen false.
      viewFirstOpenValue = bundle.getBoolean("view_first_open");
      userId = bundle.getString("arg_user_id");
      if (bundle.containsKey("multiple_secure_messages")) {
        multipleSecureMessages = bundle.getBoolean("multiple_secure_messages");
      }
    }

    if (savedInstanceState != null) {
      viewStateOrdinal = savedInstanceState.getInt("view_state_key");
      viewFirstOpenValue = savedInstanceState.getBoolean("view_first_open");
    }

    if (viewStateOrdinal != null) {
      // The ordinal must lie within values(); for example, ordinal 2 selects the third constant.
      viewState = SecurityOptionsViewState.values()[viewStateOrdinal];
    }

    if (viewFirstOpenValue != null) {
      firstOpen = viewFirstOpenValue;
    }


    optionItems = new HashMap<String, SecurityOptionMenuItem>();
    securityOptions = new SecurityOptions();
    // The unit strings are used by buildOptionsFromContract to turn a relative date unit into its
    // index.
    relativeDateUnits = getResources().getStringArray(R.array.relative_date_units_entries);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View popupView = inflater.inflate(R.layout.security_options_popup_dialog, null);

    builder.setView(popupView);

    builder.setTitle(R.string.security_settings_title);
    toggleView = popupView.findViewById(R.id.compose_security_options_toggle);
    stateLabel = (TextView) popupView.findViewById(R.id.compose_security_options_label);
    // Every section starts hidden, and the state event applied near the end of this method shows
    // the sections the current state needs.
    setToggleVisible(false);
    secureSwitch = (SwitchCompat) popupView.findViewById(R.id.pelmetia_security_switch);
    // The posted SecurityOptionsStateEvent comes back to this fragment's own handler and switches
    // the layout. setChecked in that handler fires this listener only when the value actually
    // changes.
    secureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EventBus.getDefault().post(new EnabledEvent(isChecked));
        EventBus.getDefault().post(new SecurityOptionsStateEvent(
            (isChecked ? SecurityOptionsViewState.COMPOSE_SECURE_MESSAGE :
                SecurityOptionsViewState.COMPOSE_UNSECURE_MESSAGE)));
      }
    });
    revokeOption = popupView.findViewById(R.id.revoke_security_option);
    revokeOption.setSelected(true);
    revokeOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserSettingsManager settingsManager = UserSettingsManager.getInstance();
        // If revoking is allowed, a FlagEvent is posted with the current policyId, which is null
        // if no contract has been loaded. Otherwise the upgrade dialog is shown when the account
        // is allowed, and the admin-disabled dialog when it is not.
        if (settingsManager.getPermissions().canRevokeOwnedPolicies()) {
          EventBus.getDefault().post(new FlagEvent(policyId, multipleSecureMessages));
        } else {
          if (settingsManager.isAccountAllowed()) {
            showTrialExpiredDialog();
          } else {
            showDisabledByAdminDialog();
          }
        }
      }
    });
    setRevokeVisible(false);
    enableOption = popupView.findViewById(R.id.enable_security_option);
    enableOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Posts an ErrorEvent carrying the current policyId.
        EventBus.getDefault().post(new ErrorEvent(policyId));
      }
    });
    setEnableVisible(false);


    optionsContainer =
        (LinearLayout) popupView.findViewById(R.id.security_options_container);
    setOptionsContainerVisible(false);

    copyContainer = popupView.findViewById(R.id.security_option_copy_container);
    printingContainer = popupView.findViewById(R.id.security_option_printing_container);

    final SecurityOptionMenuItem printingItem = (SecurityOptionMenuItem) popupView
        .findViewById(R.id.security_option_printing);
    SecurityOptionMenuItem copyItem =
        (SecurityOptionMenuItem) popupView.findViewById(R.id.security_option_copy);

    SecurityOptionMenuItem expirationItem =
        (SecurityOptionMenuItem) popupView.findViewById(R.id.security_option_expiration);

    SecurityOptionMenuItem forwardingItem =
        (SecurityOptionMenuItem) popupView.findViewById(R.id.security_option_forwarding);

    // The reported value is stored as is; it takes effect on the next state change, through
    // saveCurrentOptions.
    forwardingItem.setSecurityOptionListener(new SecurityOptionMenuItem.SecurityOptionListener() {
      @Override
      public void onOptionChanged(boolean enabledOption, String optionKey) {
        forwardingDisabled = enabledOption;
      }
    });

    // These keys must match the names given to getTypeByName and the keys used by setOptionChecked
    // and setOption.
    optionItems.put("print", printingItem);
    optionItems.put("forward", forwardingItem);
    optionItems.put("copy", copyItem);
    optionItems.put("expiration", expirationItem);


    // This gate applies only while configureMenuItemsForPermissions has not replaced the click
    // listener for a denied "expiration" permission.
    expirationItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserSettingsManager settingsManager = UserSettingsManager.getInstance();
        if (settingsManager.getPermissions().canExpireOwnedPolicies()) {
          showExpirationPicker();
        } else {
          if (settingsManager.isAccountAllowed()) {
            showTrialExpiredDialog();
          } else {
            showDisabledByAdminDialog();
          }
        }
      }
    });

    // Called directly to lay out the initial state; it must come after every view and optionItems
    // entry is set up, because the handler uses them.
    onEventMainThread(new SecurityOptionsStateEvent(viewState));


    builder.setPositiveButton(getString(R.string.security_options_done),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Secure compose copies the expiration item's date even when the item is off; the
            // other states clear the expiration properties when it is off.
            if (viewState == SecurityOptionsViewState.COMPOSE_SECURE_MESSAGE) {
              publishOptions();
            } else {
              publishOptionsWithExpirationCheck();
            }
            // Done posts LockStateEvent(false), while the cancel path in onCancel posts true.
            postComposeState(false);
            dialog.dismiss();
          }
        });

    builder.setNegativeButton(getString(R.string.security_options_cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // cancel() leads to onCancel below.
            dialog.cancel();
          }
        });

    // Create the AlertDialog object and return it
    AlertDialog dialog = builder.create();

    Window window = dialog.getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.windowAnimations = R.style.DialogAnimation;

    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // onCreate reads these back ahead of the arguments when the fragment is recreated.
    outState.putInt("view_state_key", viewState.ordinal());
    outState.putBoolean("view_first_open", firstOpen);
    outState.putString("arg_user_id", userId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroyView() {
    // Clearing the dismiss message keeps a retained dialog from reporting a dismissal when its
    // view is torn down in a configuration change, so the fragment is not removed.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Runs for the Cancel button, for back and for outside touches, and posts
    // LockStateEvent(true).
    postComposeState(true);
    super.onCancel(dialog);
  }

  private void postComposeState(boolean locked) {
    EventBus.getDefault().post(new LockStateEvent(locked));
  }

  /**
   * The order within each case matters. OWNER_ENABLED applies permissions, then contract values,
   * then saveCurrentOptions lays locally picked values on top. COMPOSE_SECURE_MESSAGE applies
   * permissions, then stored options, then local picks. States not listed leave the layout
   * unchanged.
   */
  public void onEventMainThread(SecurityOptionsStateEvent event) {

    viewState = event.getState();

    switch (viewState) {
      case OWNER_ENABLED:
        setToggleVisible(false);
        setEnableVisible(false);
        setRevokeVisible(true);
        setOptionsContainerVisible(true);
        configureMenuItemsForPermissions();
        loadContract();
        saveCurrentOptions();
        break;
      case OWNER_REVOKED:
        setToggleVisible(false);
        setRevokeVisible(false);
        setOptionsContainerVisible(false);
        setEnableVisible(true);
        loadContract();
        break;
      case COMPOSE_UNSECURE_MESSAGE:
        setEnableVisible(false);
        setRevokeVisible(false);
        setOptionsContainerVisible(false);
        setToggleVisible(true);
        setSwitchChecked(secureSwitch, false);
        setLabelText(R.string.secure_email);
        saveCurrentOptions();
        break;
      case COMPOSE_SECURE_MESSAGE:
        setEnableVisible(false);
        setRevokeVisible(false);
        setToggleVisible(true);
        setOptionsContainerVisible(true);
        setSwitchChecked(secureSwitch, true);
        configureMenuItemsForPermissions();
        setLabelText(R.string.secure_email);
        applyStoredOptions();
        saveCurrentOptions();
        break;
      default:
        break;
    }
  }

  public void onEventMainThread(ContractEvent contractEvent) {

    final String eventPolicyId = contractEvent.getPolicyId();
    // policyId stays null until loadContract runs, and equals(null) is false, so contracts
    // arriving earlier are ignored. A null eventPolicyId throws here.
    if (eventPolicyId.equals(policyId)) {
      // Only the contract field is refreshed; the items are rebuilt only on the next loadContract.
      contract = contractEvent.getContract();
    }
  }

  private void setCopyPrintingVisible(boolean visible) {
    copyContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    printingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setRevokeVisible(boolean visible) {
    revokeOption.setVisibility(visible ? View.VISIBLE : View.GONE);

  }

  /**
   * When enabled, the label is red, the background white and the icon enabled; otherwise the
   * disabled colours are used. Clicks are still gated by the revoke listener's own permission
   * check.
   */
  private void styleRevokeOption(boolean enabled) {

    TextView revokeLabel = (TextView) revokeOption.findViewById(R.id.revoke_access_label);
    revokeLabel.setTextColor(
        (getResources()
            .getColor(enabled ? R.color.security_options_title_red :
                R.color.security_option_item_disabled_text)));

    revokeOption.setBackgroundColor(
        getResources()
            .getColor(enabled ? R.color.pelmetia_white :
                R.color.security_option_item_disabled_bg));

    View revokeIcon =
        revokeOption.findViewById(R.id.security_option_revoke_icon);
    revokeIcon.setEnabled(enabled);
  }

  private void setEnableVisible(boolean visible) {
    enableOption.setVisibility(visible ? View.VISIBLE : View.GONE);

  }

  private void setOptionsContainerVisible(boolean visible) {
    optionsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setToggleVisible(boolean visible) {
    toggleView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setLabelText(int id) {
    stateLabel.setText(getResources().getString(id));
  }

  private void loadContract() {
    ContractEvent contractEvent = EventBus.getDefault().getStickyEvent(ContractEvent.class);
    // When no ContractEvent is available, contract, policyId and the items keep their current
    // values.
    if (contractEvent != null) {
      contract = contractEvent.getContract();
      policyId = contractEvent.getPolicyId();
      // This replaces securityOptions with a fresh object, discarding values set earlier.
      buildOptionsFromContract();
    }
  }

  private void applyStoredOptions() {
    SecurityOptionsEvent event = EventBus.getDefault().getStickyEvent(SecurityOptionsEvent.class);
    // The stored options are ignored on a first open.
    if (event != null && !firstOpen) {
      securityOptions = event.getOptions();
      applyOptions(securityOptions);
    }
  }

  private void configureMenuItemsForPermissions() {
    UserSettingsManager settingsManager = UserSettingsManager.getInstance();
    com.pelmetia.mobile.api.dto.AccountPermissions permissions = settingsManager.getPermissions();
    boolean canRevoke = permissions.canRevokeOwnedPolicies();
    // The copy and printing rows are hidden every time permissions are configured.
    setCopyPrintingVisible(false);
    styleRevokeOption(canRevoke);

    // Keys with no matching permission type are left untouched. A denied item is switched off, and
    // its click listener is replaced by the upgrade or admin-disabled dialog, depending on
    // isAccountAllowed.
    for (Map.Entry<String, SecurityOptionMenuItem> entry : optionItems.entrySet()) {
      String key = entry.getKey();

      com.pelmetia.mobile.api.dto.AccountPermissions.Type accessPermission =
          com.pelmetia.mobile.api.dto.AccountPermissions.Type.getTypeByName(key);

      if (accessPermission != null) {
        final boolean accessAllowed = permissions.getPermissionByType(accessPermission);
        if (!accessAllowed) {
          SecurityOptionMenuItem item = entry.getValue();
          item.updateEnabledState(false);
          if (settingsManager.isAccountAllowed()) {

            item.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showTrialExpiredDialog();
              }
            });
          } else {
            item.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showDisabledByAdminDialog();
              }
            });
          }
        }
      }
    }
  }

  private void applyOptions(SecurityOptions options) {

    // Forward and copy are always set, and print is not touched. Expiration is updated only when
    // enabled, so a disabled expiration in the options leaves the item as it was.
    setOptionChecked("forward", options.getDisableForwarding());
    setOptionChecked("copy", options.getDisableCopyPaste());

    if (options.getExpirationEnabled()) {
      setExpirationOption("expiration",
          options.getExpirationEnabled(),
          options.getExpirationDate(),
          options.getExpirationDisplayText());
    }
  }

  private void buildOptionsFromContract() {
    securityOptions = new SecurityOptions();
    // Each listed authorization is first unchecked.
    for (String contractOption : contract.getAuthorizations()) {
      setOptionChecked(contractOption, false);
    }

    if (contract.getActiveEnd() != null) {

      DateTime activeEndDate = contract.getActiveEnd();
      DateFormatter dateFormatter =
          DateFormatter.getInstance(getActivity());
      String displayText = dateFormatter.formatDate(activeEndDate);

      RelativeDateInfo relativeDateInfo =
          dateFormatter.getRelativeInfo(activeEndDate);
      if (relativeDateInfo.isAbsolute()) {
        securityOptions.setExpirationDateProperties(activeEndDate, displayText);
      } else {
        // The unit's index in relative_date_units_entries, or -1 if the unit is not listed there.
        int pos = Arrays.asList(relativeDateUnits).indexOf(relativeDateInfo.getUnit());
        securityOptions.setExpirationDateProperties(activeEndDate, relativeDateInfo.getValue(), pos, displayText);
      }

      setExpirationOption("expiration", true, activeEndDate, displayText);
    }

    // For example, authorizations ["print","forward"] give disableForwarding false, so the forward
    // item is set unchecked.
    boolean forwarding = contract.getAuthorizations().contains("forward");
    securityOptions.setDisableForwarding(!forwarding);

    setOptionChecked("forward",
        securityOptions.getDisableForwarding());
  }

  /**
   * The option must be a key of optionItems; otherwise get returns null and this call throws.
   */
  private void setOptionChecked(String option, boolean checked) {
    optionItems.get(option).updateEnabledState(checked);
  }

  private void setExpirationOption(String option,
                                   boolean checked,
                                   DateTime payload,
                                   String displayText) {
    setOptionChecked(option, checked);
    optionItems.get(option).setPayload(payload);
    optionItems.get(option).setOptionValueText(displayText);
  }

  private void publishOptions() {


    // Each key is written independently, so the HashMap's iteration order does not matter. The
    // event is posted sticky so that applyStoredOptions can read it later.
    for (String key : optionItems.keySet()) {
      Boolean optionEnabled =
          optionItems.get(key).isOptionEnabled();
      securityOptions.setOption(key, optionEnabled);

      if ("expiration".equals(key)) {
        securityOptions.setIsCustomExpirationDate(customExpirationDate);
        securityOptions.setExpirationDate((DateTime) optionItems.get(key).getPayload());
        securityOptions.setExpirationDisplayText(optionItems.get(key).getOptionValueText());
      }
    }
    EventBus.getDefault().postSticky(new SecurityOptionsEvent(securityOptions));
  }

  private void publishOptionsWithExpirationCheck() {

    // Unlike publishOptions, this leaves the custom-date flag alone and clears the expiration
    // properties when the item is off.
    for (Map.Entry<String, SecurityOptionMenuItem> entry : optionItems.entrySet()) {
      String key = entry.getKey();
      SecurityOptionMenuItem item = entry.getValue();
      boolean optionEnabled =
          item.isOptionEnabled();
      securityOptions.setOption(key, optionEnabled);

      if ("expiration".equals(key)) {
        if (optionEnabled) {
          securityOptions.setExpirationDate((DateTime) item.getPayload());
          securityOptions.setExpirationDisplayText(item.getOptionValueText());
        } else {
          securityOptions.clearExpirationDateProperties();
        }
      }
    }

    EventBus.getDefault().postSticky(new SecurityOptionsEvent(securityOptions));
  }

  private void setSwitchChecked(SwitchCompat secureSwitch, boolean checked) {
    secureSwitch.setChecked(checked);
  }

  private void showExpirationPicker() {
    SecurityOptionMenuItem expirationItem = optionItems.get("expiration");
    // Prefers the item's payload, then the options' date; the picker may receive null.
    DateTime dateTime = (DateTime) expirationItem.getPayload();
    if (dateTime == null) {
      dateTime = securityOptions == null ? null : securityOptions.getExpirationDate();
    }
    // Request code 1 must match the check in onActivityResult.
    ExpirationDateDialogFragment.showExpirationDialog(this, 1,
        dateTime);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes go to super. A result other than OK is ignored, and an OK result with a
    // null date clears the expiration.
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        // Possibly null if user has cleared
        DateTime chosenDate = (DateTime) data.getSerializableExtra("expirationDate");
        if (chosenDate != null) {
          applyExpirationDate(chosenDate);
        } else {
          clearExpirationDate();
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void applyExpirationDate(DateTime chosenDate) {
    SecurityOptionMenuItem expirationItem = optionItems.get("expiration");
    // The Joda pattern gives an abbreviated month, a two-digit day and a four-digit year joined by
    // hyphens, with a trailing space appended.
    String displayText = chosenDate.toString("MMM-dd-yyyy") + " ";

    expirationItem.setOptionValueText(displayText);
    expirationItem.updateEnabledState(true);
    expirationItem.setPayload(chosenDate);
    customExpirationDate = true;
    // Kept so that saveCurrentOptions can re-apply the date after contract or stored options
    // overwrite the item.
    expirationDate = chosenDate;
    securityOptions
        .setExpirationDateProperties(chosenDate, displayText);
  }

  private void clearExpirationDate() {
    SecurityOptionMenuItem expirationItem = optionItems.get("expiration");
    expirationItem.updateEnabledState(false);
    // customExpirationDate is left unchanged here.
    expirationItem.setOptionValueText("None");
    expirationItem.setPayload(null);
    expirationDate = null;
    securityOptions.setExpirationDateProperties(null, null);
  }

  private void saveCurrentOptions() {

    // The text is re-formatted with DateFormatter, so it can differ from the picker's
    // "MMM-dd-yyyy" text.
    if (expirationDate != null) {
      String displayText =
          DateFormatter.getInstance(
              getActivity()).formatDate(expirationDate);
      securityOptions.setExpirationDateProperties(expirationDate, displayText);
    }

    if (forwardingDisabled != null) {
      securityOptions.setDisableForwarding(forwardingDisabled);
    }

    applyOptions(securityOptions);
  }

  /**
   * Each denied click shows a new upgrade dialog under the same tag.
   */
  private void showTrialExpiredDialog() {
    DialogFragment newFragment = new ProUpgradeDialogFragment();
    newFragment.show(getFragmentManager(), "pelmetiaProDialog");
  }

  private void showDisabledByAdminDialog() {
    DialogFragment newFragment = new DisabledByAdminDialogFragment();
    newFragment.show(getFragmentManager(), "disabledByAdminDialog");
  }
}
