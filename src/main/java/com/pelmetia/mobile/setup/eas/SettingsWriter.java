/*
 * Sink for the presenter's in-flight flags when its state is saved across recreation.
 */
package com.pelmetia.mobile.setup.eas;

public interface SettingsWriter {
    void setBoolean(String s, boolean performingServerSettingsCheck);
}
