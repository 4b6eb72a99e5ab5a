/*
 * Keeps a one-shot flag in private shared preferences. consumeFirstActivation returns true on its
 * first call and false on every later call, including after the process restarts. getInstance
 * lazily builds one shared instance from the application context.
 */
package com.pelmetia.mobile.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public final class ActivationStorage {
    private static ActivationStorage instance;

    private final SharedPreferences preferences;

    public ActivationStorage(Context context) {
        preferences = context.getSharedPreferences("AnalyticsStorage", Context.MODE_PRIVATE);
    }

    public static synchronized ActivationStorage getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationStorage(context.getApplicationContext());
        }
        return instance;
    }

    public boolean consumeFirstActivation() {
        final boolean firstActivation = preferences.getBoolean("firstActivation", true);
        // apply writes to disk in the background, but the in-memory value flips at once, so a
        // second call in the same process already sees false.
        preferences.edit().putBoolean("firstActivation", false).apply();
        return firstActivation;
    }
}
