/*
 * getDeviceId reads the stored id and creates one the first time; setDeviceId replaces it, and
 * later reads return the new value. Both methods are synchronized on the instance, so two first
 * calls on the same instance cannot produce two different ids.
 */
package com.pelmetia.mobile.backends;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the EAS device id of this installation: generated once (32 letters and digits) and
 * persisted, unless a configured id was stored with setDeviceId.
 */
public class DeviceIdStore {
    private static final String PREFERENCES_NAME = "app_context";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final SharedPreferences preferences;

    private DeviceIdStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static DeviceIdStore create(Context context) {
        return new DeviceIdStore(context);
    }

    public synchronized String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // A random UUID string has 36 characters including four hyphens; removing the hyphens
            // leaves 32 hex digits.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // The new id is stored through setDeviceId, so the next call and later runs of the app
            // return the same id.
            setDeviceId(deviceId);
        }
        return deviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
}
