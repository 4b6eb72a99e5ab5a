/*
 * Builds a toggleable row for a security options menu: an icon, a title, and either an enable
 * check icon or a value text, with colours that follow an on/off state. The constructor inflates
 * the layout, applies icon, title and display type from XML attributes, installs a click handler
 * that flips the state, and paints the initial off state. Each toggle updates the visuals through
 * updateEnabledState and then tells the registered SecurityOptionListener. An arbitrary payload
 * object can be attached for the owner's use.
 */
package com.pelmetia.mobile.messages.security_options;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.pelmetia.k9.R;

public class SecurityOptionMenuItem extends LinearLayout {

    private String displayType;
    private final TextView titleText;
    private final ImageView icon;
    private final ImageView enableIcon;
    private final TextView valueText;

    /**
     * Opaque to this class; only stored and handed back to the caller.
     */
    private Object payload;
    private SecurityOptionListener listener;
    /**
     * Starts off; a click flips it and notifies the listener, while updateEnabledState called
     * directly sets it without notifying.
     */
    private boolean enabled = false;

    public interface SecurityOptionListener {
        void onOptionChanged(boolean isEnabled, String displayType);
    }

    public SecurityOptionMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.security_option_menuitem, this);
        titleText = (TextView) findViewById(R.id.security_option_text);
        icon = (ImageView) findViewById(R.id.security_option_icon);
        enableIcon = (ImageView) findViewById(R.id.security_option_enable_icon);
        valueText = (TextView) findViewById(R.id.security_option_value_text);
        // Must run after the findViewById calls, because it writes the attribute icon and title
        // into those views.
        setOptionItemValues(attrs);

        // The display type read from the attributes is overridden here.
        displayType = "image";
        if (displayType.equals("text")) {
            enableIcon.setVisibility(GONE);
            valueText.setVisibility(VISIBLE);
        }
        else {
            enableIcon.setVisibility(VISIBLE);
            valueText.setVisibility(GONE);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is applied before the listener runs, so the listener sees it both
                // in its argument and through isOptionEnabled.
                updateEnabledState(!enabled);
                if (listener!= null)
                    listener.onOptionChanged(enabled, displayType);
            }
        });
        // Paints the initial off state; in image mode this hides the enable icon made visible just
        // above.
        updateEnabledState(enabled);
    }

    private void setOptionItemValues(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.SecurityOptionMenuItem);
        int attrCount = attr.getIndexCount();
        // Only attributes actually set in XML are visited, so an omitted icon or title leaves the
        // layout's default.
        for(int i=0; i<attrCount; i++) {
            int index = attr.getIndex(i);
            switch (index) {
                case R.styleable.SecurityOptionMenuItem_optionDisplayType:
                    displayType = attr.getString(index);
                    break;
                case R.styleable.SecurityOptionMenuItem_optionIcon:
                    Drawable iconDraw = attr.getDrawable(index);
                    icon.setImageDrawable(iconDraw);
                    break;
                case R.styleable.SecurityOptionMenuItem_optionTitle:
                    String titleTextVal = attr.getString(index);
                    titleText.setText(titleTextVal);
                    break;
            }
        }
        // The TypedArray is recycled only after the loop has read every value from it.
        attr.recycle();
    }

    public void setSecurityOptionListener(SecurityOptionListener listener) {
        this.listener = listener;
    }

    public void updateEnabledState(boolean enabled) {
        this.enabled = enabled;
        Resources res = getResources();
        int textColor = res.getColor(this.enabled
                ? R.color.security_option_item_enabled_text
                : R.color.security_option_item_disabled_text);
        int bgColor = res.getColor(this.enabled
                ? R.color.pelmetia_white
                : R.color.security_option_item_disabled_bg);
        icon.setSelected(this.enabled);
        titleText.setTextColor(textColor);
        this.setBackgroundColor(bgColor);
        if (displayType.equals("image")) {
            enableIcon.setVisibility(this.enabled ? View.VISIBLE : View.GONE);
        }
        else {
            // Turning off writes "None" over the value while turning on keeps the last text, so a
            // caller that enables the option needs setOptionValueText to show a value.
            if (!enabled)
                valueText.setText("None");
            valueText.setTextColor(textColor);
        }

    }

    public boolean isOptionEnabled() {
        return this.enabled;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setOptionValueText(String value) {
        this.valueText.setText(value);
    }

    public String getOptionValueText() {
        return this.valueText.getText().toString();
    }

}
