/*
 * Small stand-in for the unserved Crashlytics SDK: the core part keeps the user identifier that
 * reports would be tagged with. Nothing is sent anywhere.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private volatile String userIdentifier;

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i("Crashlytics", "User identifier set");
    }

    /** The identifier reports are tagged with, or null while none is set. */
    public String getUserIdentifier() {
        return userIdentifier;
    }
}
