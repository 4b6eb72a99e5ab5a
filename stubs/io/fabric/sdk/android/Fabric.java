/*
 * Small stand-in for the unserved Fabric SDK: Fabric.with registers the given kits so they can be
 * looked up later (Crashlytics.getInstance()). Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static final String TAG = "Fabric";
    private static volatile Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    /** Sets Fabric up with [kits]; a kit of a class already registered is replaced. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        // Fabric.with in the SDK ignores kits passed once Fabric is set up, but here every call
        // adds or replaces them.
        for (Kit kit : kits) {
            singleton.kits.put(kit.getClass(), kit);
            Log.i(TAG, "Initialized kit " + kit.getClass().getSimpleName() + " (reports stay on this device)");
        }
        return singleton;
    }

    /** The kit of [type] registered with with(), or null when Fabric or that kit is not set up. */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        // This stub returns null before with(), while the SDK throws IllegalStateException here.
        if (fabric == null) {
            return null;
        }
        synchronized (Fabric.class) {
            return type.cast(fabric.kits.get(type));
        }
    }
}
