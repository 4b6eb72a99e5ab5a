/*
 * Stateless static helpers: a whitespace check for text fields, a regex test for remote images in
 * HTML, and a network check through ConnectivityManager.
 */
package com.melletix.k9.helper;

import java.util.regex.Pattern;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

/**
 * Small helpers shared by the core and the screens.
 */
public final class Utility {
    /** An img tag whose src is an http(s) URL. */
    private static final Pattern IMG_SRC_REMOTE = Pattern.compile(
            "<img[^>]+src\\s*=\\s*['\"]?\\s*(https?|ftp)://", Pattern.CASE_INSENSITIVE);

    private Utility() {
    }

    /** True when the text field holds something other than whitespace. */
    public static boolean requiredFieldValid(TextView view) {
        // Trimming first means a field holding only spaces or newlines counts as empty. A null
        // view throws.
        return view.getText() != null && view.getText().toString().trim().length() > 0;
    }

    /** True when the HTML loads images from the network. */
    public static boolean hasExternalImages(String message) {
        // The compiled pattern accepts http, https and ftp sources, ignores case, and allows
        // optional quotes or spaces around '='. One match anywhere returns true; null HTML returns
        // false.
        return message != null && IMG_SRC_REMOTE.matcher(message).find();
    }

    /** True when a network connection is available. */
    public static boolean hasConnectivity(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            // When there is no ConnectivityManager, the device is reported as connected.
            return true;
        }
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
