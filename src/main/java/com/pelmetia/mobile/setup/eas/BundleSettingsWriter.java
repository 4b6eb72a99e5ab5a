/*
 * Collects presenter flags in a Bundle owned by this writer; getBundle returns that same instance
 * for the caller to keep.
 */
package com.pelmetia.mobile.setup.eas;

import android.os.Bundle;

public class BundleSettingsWriter implements SettingsWriter {
    private final Bundle bundle = new Bundle();

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }
}
