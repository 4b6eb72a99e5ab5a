/*
 * Draws the security header above a message: an icon, coloured text and border line, a row of
 * option icons, a CKS indicator and a clickable settings area. setMessageHeaderState maps each
 * SecurityOptionsViewState to an icon, colour, text, option-row visibility and clickability.
 * setMessageOptions shows each option icon only when the user's policy features include it and
 * marks it selected from the message's SecurityOptions; applyViewState runs the two in that order.
 * Callers attach click handlers through the two listener setters and set the CKS indicator
 * separately, which the RECIPIENT_ENABLED state reads back.
 */
package com.pelmetia.mobile.messages.security_options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.api.dto.SecurityOptions;

import java.util.List;

public class PelmetiaMessageHeader extends LinearLayout {

    private final ImageView headerIcon;
    private final TextView headerText;
    private final View optionsContainer;
    private final View borderLine;
    private final View cksIndicator;
    private final View cksIndicatorDivider;
    private final View settingsContainer;
    private String userId;

    /**
     * Each name is both the tag of an icon view in the inflated layout and the key passed to
     * getOption and matched against the policy features.
     */
    private String[] optionNames = { "forward", "print", "copy", "expiration" };

    /**
     * These hold resource ids, not colour values; they are resolved through getResources when
     * applied.
     */
    private int enabledColor = R.color.pelmetia_blue;
    private int disabledTextColor = R.color.security_option_item_disabled_text;
    private int revokedTextColor = R.color.security_option_item_revoke_text;
    private int errorTextColor = R.color.security_option_item_error_text;

    private int enabledIcon = R.drawable.security_logo_enabled;
    private int unsecureIcon = R.drawable.security_logo_normalemail;
    private int revokedIcon = R.drawable.security_logo_revoked;
    private int errorIcon = R.drawable.security_logo_error;

    public PelmetiaMessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.pelmetia_message_header, this);
        headerIcon = (ImageView) findViewById(R.id.security_header_icon);
        headerText = (TextView) findViewById(R.id.security_header_text);
        optionsContainer = findViewById(R.id.security_header_options_container);
        borderLine = findViewById(R.id.header_border_line);
        cksIndicator = findViewById(R.id.security_header_cks_indicator);
        cksIndicatorDivider = findViewById(R.id.cks_indicator_divider);
        settingsContainer = findViewById(R.id.security_settings_container);

        // Print and copy icons are always hidden.
        findViewById(R.id.security_header_print_icon).setVisibility(GONE);
        findViewById(R.id.security_header_copy_icon).setVisibility(GONE);
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
    }

    /**
     * color is first treated as a colour resource id; if resolving it throws, the failure is
     * logged and the same int is applied as a literal ARGB colour, so both forms are accepted.
     */
    public void setHeaderTextColor(int color) {
        try {
            headerText.setTextColor(getResources().getColor(color));
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            headerText.setTextColor(color);
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * With rights null, visibility still follows the policy features but the icons' selected state
     * is left as it was; an option the message omits counts as off, so a null "forward" value
     * unselects that icon.
     */
    public void setMessageOptions(SecurityOptions rights) {

        List<String> enabledFeatures = UserSettingsManager.getInstance().getPolicyFeatures();

        for (String feature : optionNames) {
            // findViewWithTag returns null when no child carries the tag, so each name in
            // optionNames needs a matching tagged ImageView.
            ImageView iconView = (ImageView) this.findViewWithTag(feature);
            if (enabledFeatures.contains(feature)) {
                iconView.setVisibility(VISIBLE);
                if (rights != null) {
                    Boolean option = rights.getOption(feature);
                    boolean isTurnedOn = (option != null) ? option : false;
                    iconView.setSelected(isTurnedOn);
                }
            }
            else {
                iconView.setVisibility(GONE);
            }
        }
    }

    public void setHeaderVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * State goes first because the owner and compose states call setMessageOptions(null); the
     * second call then sets the selected state from rights.
     */
    public void applyViewState(SecurityOptionsViewState viewState, SecurityOptions rights) {
        setMessageHeaderState(viewState);
        setMessageOptions(rights);
    }

    public void setMessageHeaderState(SecurityOptionsViewState viewState) {
        switch (viewState) {
            case RECIPIENT_ENABLED:
                setHeaderIcon(enabledIcon);
                setTextAndBorderColor(enabledColor);
                setOptionsVisible(false);
                setHeaderTextColor(enabledColor);
                // The text follows the indicator's current visibility, so setCksIndicatorVisible
                // must run before this state is applied for the text to match.
                boolean cksVisible = isCksIndicatorVisible();
                if (cksVisible)
                    setHeaderText(getResources().getString(R.string.secured_in_network_cks));
                else
                    setHeaderText(getResources().getString(R.string.pelmetia_secure_message));
                setHeaderClickEnabled(false);
                break;
            case OWNER_ENABLED:
            case COMPOSE_SECURE_MESSAGE:
                setHeaderIcon(enabledIcon);
                setTextAndBorderColor(enabledColor);
                setHeaderText(getResources().getString(R.string.security_settings_title));
                setOptionsVisible(true);
                setMessageOptions(null);
                setHeaderTextColor(enabledColor);
                setHeaderClickEnabled(true);
                break;
            case OWNER_REVOKED:
                setHeaderIcon(revokedIcon);
                setTextAndBorderColor(revokedTextColor);
                setOptionsVisible(false);
                setHeaderText(getResources().getString(R.string.owner_access_disabled_message));
                setHeaderTextColor(revokedTextColor);
                setHeaderClickEnabled(true);
                break;
            case RECIPIENT_REVOKED:
                setHeaderIcon(revokedIcon);
                setTextAndBorderColor(revokedTextColor);
                setOptionsVisible(false);
                setHeaderText(getResources().getString(R.string.access_disabled_message));
                setHeaderTextColor(revokedTextColor);
                setHeaderClickEnabled(false);
                break;
            // This case does not call setHeaderClickEnabled, so the settings area keeps whatever
            // enabled state the previous state left.
            case COMPOSE_UNSECURE_MESSAGE:
                setHeaderIcon(unsecureIcon);
                setTextAndBorderColor(disabledTextColor);
                setOptionsVisible(false);
                setHeaderText(getResources().getString(R.string.security_off_touch_here));
                setHeaderTextColor(disabledTextColor);
                break;
            case INTEGRITY_CHECK_ERROR:
                setHeaderIcon(errorIcon);
                setTextAndBorderColor(errorTextColor);
                setOptionsVisible(false);
                setHeaderText(getResources().getString(R.string.integrity_check_failed_error));
                setHeaderTextColor(errorTextColor);
                setHeaderClickEnabled(false);
                break;
        }
    }

    private void setOptionsVisible(boolean visible) {
        optionsContainer.setVisibility(visible? VISIBLE : GONE);
    }

    private void setHeaderIcon(int icon) {
        headerIcon.setImageDrawable(getResources().getDrawable(icon));
    }

    /**
     * Expects a colour resource id; unlike setHeaderTextColor it has no literal-colour fallback.
     */
    private void setTextAndBorderColor(int color) {
        headerText.setTextColor(getResources().getColor(color));
        borderLine.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Only the settings area is enabled or disabled; its click listener stays attached, but a
     * disabled view delivers no clicks.
     */
    private void setHeaderClickEnabled(boolean clickEnabled) {
        settingsContainer.setEnabled(clickEnabled);
    }

    /**
     * The divider and indicator are shown or hidden together.
     */
    public void setCksIndicatorVisible(boolean visible) {
        cksIndicatorDivider.setVisibility(visible ? VISIBLE : View.GONE);
        cksIndicator.setVisibility(visible ? VISIBLE : View.GONE);
    }

    /**
     * Visibility doubles as the CKS flag read when choosing the RECIPIENT_ENABLED text.
     */
    private boolean isCksIndicatorVisible() {
        return cksIndicator.getVisibility() == VISIBLE;
    }

    public void setCksIndicatorClickListener(View.OnClickListener listener) {
        cksIndicator.setOnClickListener(listener);
    }

    public void setSecurityOptionsClickListener(View.OnClickListener listener) {
        settingsContainer.setOnClickListener(listener);
    }

}
