package com.pelmetia.mobile.fragment;

import android.app.Activity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment that knows the type of the activity hosting it.
 */
public abstract class BaseActivityFragment<A extends Activity> extends PreferenceFragmentCompat {

    /**
     * The hosting activity, cast to the declared type; null while the fragment is detached.
     */
    @SuppressWarnings("unchecked")
    protected A getHostActivity() {
        return (A) getActivity();
    }
}
