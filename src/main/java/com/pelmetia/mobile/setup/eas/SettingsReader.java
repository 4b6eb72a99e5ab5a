/*
 * Source of saved boolean flags for the presenter's restore step, read by the same keys that
 * SettingsWriter receives.
 */
package com.pelmetia.mobile.setup.eas;

public interface SettingsReader {
    boolean getBoolean(String s);
}
