/*
 * Holds a message's protection choices: expiration, plus switches that disable printing,
 * forwarding and copying. String keys select a flag through getOption and setOption. The build
 * methods turn the flags into the list of authorizations that remain allowed. generateOptions
 * works the other way, deriving the flags from a Contract's authorizations and end date, and the
 * expiration fields change together through the setExpirationDateProperties and clear methods.
 */
package com.pelmetia.mobile.api.dto;

import android.content.Context;

import com.melletix.k9.DI;
import com.pelmetia.mobile.common.DateFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SecurityOptions implements Serializable {
    /**
     * These keys are shared by getOption, setOption, the build methods and the authorization lists
     * read from a Contract.
     */
    public static final String EXPIRATION = "expiration";
    public static final String FORWARD = "forward";
    public static final String PRINT = "print";
    public static final String COPY = "copy";

    /**
     * Every disable flag starts false, so a new instance allows forward, copy and print, and
     * expiration starts off.
     */
    private DateTime expirationDate = null;
    private String expirationDisplayText = "";
    private Boolean isCustomExpirationDate = false;
    private Boolean expirationEnabled = false;
    private Boolean disablePrinting = false;
    private Boolean disableForwarding = false;
    private Boolean disableCopyPaste = false;
    private int timeInterval;
    private int timeUnits;

    public DateTime getExpirationDate() { return expirationDate; }
    /**
     * The enabled flag is derived from the date, so this overrides any earlier
     * setExpirationEnabled call, and a null date turns expiration off.
     */
    public void setExpirationDate(DateTime expirationDate) {
        this.expirationDate = expirationDate;
        this.expirationEnabled = this.expirationDate != null;
    }

    public Boolean getExpirationEnabled() { return expirationEnabled; }
    public void setExpirationEnabled(Boolean expirationEnabled) { this.expirationEnabled = expirationEnabled; }

    public String getExpirationDisplayText() { return expirationDisplayText; }
    public void setExpirationDisplayText(String expirationDisplayText) { this.expirationDisplayText = expirationDisplayText; }

    public Boolean isCustomExpirationDate() { return isCustomExpirationDate; }
    public void setIsCustomExpirationDate(Boolean isCustomExpirationDate) { this.isCustomExpirationDate = isCustomExpirationDate; }

    public Boolean getDisablePrinting() { return disablePrinting; }
    public void setDisablePrinting(Boolean disablePrinting) { this.disablePrinting = disablePrinting; }

    public Boolean getDisableForwarding() { return disableForwarding; }
    public void setDisableForwarding(Boolean disableForwarding) { this.disableForwarding = disableForwarding; }

    public Boolean getDisableCopyPaste() { return disableCopyPaste; }
    public void setDisableCopyPaste(Boolean disableCopyPaste) { this.disableCopyPaste = disableCopyPaste; }

    public int getTimeInterval() { return timeInterval; }
    public void setTimeInterval(int timeInterval) { this.timeInterval = timeInterval; }

    public int getTimeUnits() { return timeUnits; }
    public void setTimeUnits(int timeUnits) { this.timeUnits = timeUnits; }

    /**
     * For forward, print and copy the result means disabled, but for expiration it means enabled.
     * An unknown key gives null, and a null key throws NullPointerException.
     */
    public Boolean getOption(String option) {
        if (option.equals(FORWARD)) {
            return getDisableForwarding();
        } else if (option.equals(PRINT)) {
            return getDisablePrinting();
        } else if (option.equals(COPY)) {
            return getDisableCopyPaste();
        } else if (option.equals(EXPIRATION)) {
            return getExpirationEnabled();
        } else {
            return null;
        }
    }

    /**
     * Unknown keys are ignored.
     */
    public void setOption(String option, Boolean value) {
        if (option.equals(FORWARD)) {
            setDisableForwarding(value);
        } else if (option.equals(PRINT)) {
            setDisablePrinting(value);
        } else if (option.equals(COPY)) {
            setDisableCopyPaste(value);
        } else if (option.equals(EXPIRATION)) {
            setExpirationEnabled(value);
        }
    }

    /**
     * Starts from the default list and removes print and forward when each is disabled. Example:
     * with disablePrinting true, the result is [forward, copy].
     */
    public List<String> build() {
        List<String> authOptions = buildDefault();
        if (getDisablePrinting()) {
            authOptions.remove(PRINT);
        }
        if (getDisableForwarding()) {
            authOptions.remove(FORWARD);
        }
        return authOptions;
    }

    /**
     * Keeps each item whose disable flag is false and always drops expiration. Example: [forward,
     * print, expiration] with printing disabled gives [forward]. Any other key makes getOption
     * return null, and unboxing that null throws NullPointerException.
     */
    public List<String> build(List<String> authList) {
        List<String> result = new ArrayList<>();
        for(String item: authList) {
            if (!item.equals(EXPIRATION)) {
                if (!getOption(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new mutable list on every call, so callers may remove items from it.
     */
    public static List<String> buildDefault() {
        List<String> list = new ArrayList<>();
        list.add(FORWARD);
        list.add(COPY);
        list.add(PRINT);
        return list;
    }

    /**
     * setExpirationEnabled(true) runs before setExpirationDate, which recomputes enabled from the
     * date, so a null date still ends with expiration off.
     */
    public void setExpirationDateProperties(DateTime expirationDate, String expirationDisplayText) {
        setExpirationEnabled(true);
        setIsCustomExpirationDate(true);
        setExpirationDate(expirationDate);
        setExpirationDisplayText(expirationDisplayText);
    }

    /**
     * Same order as above, but for a preset interval and unit instead of a custom date.
     */
    public void setExpirationDateProperties(DateTime expirationDate, int interval, int units, String expirationDisplayText) {
        setExpirationEnabled(true);
        setIsCustomExpirationDate(false);
        setExpirationDate(expirationDate);
        setTimeInterval(interval);
        setTimeUnits(units);
        setExpirationDisplayText(expirationDisplayText);
    }

    /**
     * Resets every expiration field and sets the display text to None rather than leaving it
     * empty.
     */
    public void clearExpirationDateProperties() {
        setExpirationEnabled(false);
        setIsCustomExpirationDate(false);
        setExpirationDate(null);
        setExpirationDisplayText("None");
    }

    /**
     * Each default authorization missing from the contract becomes disabled. Example:
     * authorizations [forward] disables copy and print. A null authorizations list throws
     * NullPointerException. activeEnd, when present, sets expiration with text formatted via the
     * Context from DI.
     */
    public static SecurityOptions generateOptions(Contract contract) {
        SecurityOptions options = new SecurityOptions();
        List<String> defaultOptionsAuthorizations = SecurityOptions.buildDefault();
        List<String> contractAuthorizations = contract.getAuthorizations();

        for (String authString : defaultOptionsAuthorizations) {
            // Matching is exact and case-sensitive. Contract authorizations outside the defaults
            // have no effect.
            if (!contractAuthorizations.contains(authString)) {
                options.setOption(authString, true);
            }
        }
        if (contract.getActiveEnd() != null) {
            DateTime activeEnd = contract.getActiveEnd();
            // Uses the custom-date overload, so isCustomExpirationDate ends true.
            options.setExpirationDateProperties(activeEnd, DateFormatter.getInstance(DI.get(Context.class)).format(activeEnd));
        }

        return options;
    }
}
