/*
 * Reads saved presenter flags from a Bundle; a missing key reads as false, as Bundle.getBoolean
 * returns for absent keys.
 */
package com.pelmetia.mobile.setup.eas;

import android.os.Bundle;

public class BundleSettingsReader implements SettingsReader {
    private final Bundle bundle;

    public BundleSettingsReader(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public boolean getBoolean(String key) {
        return bundle.getBoolean(key);
    }
}
