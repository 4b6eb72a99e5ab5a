/*
 * Maps ConnectivityManager network type constants onto three categories.
 */
package com.melletix.k9.mail;

import android.net.ConnectivityManager;

/**
 * Kind of network a connection goes over (used for per-network compression settings).
 */
public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER;

    public static NetworkType fromConnectivityManagerType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            // Every other type constant falls into OTHER.
            default:
                return OTHER;
        }
    }
}
