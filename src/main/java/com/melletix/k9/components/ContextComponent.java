/*
 * Holds one Context for later lookups, preferring the application context and falling back to the
 * given context when that is null.
 */
package com.melletix.k9.components;

import android.content.Context;

/**
 * Gives objects created outside the container access to the application context.
 */
public class ContextComponent {
    private final Context context;

    public ContextComponent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }
}
