/*
 * Static view helpers: a null-safe check for filled text, and an opacity setter that takes a 0–255
 * alpha.
 */
package com.melletix.k9.helper;

import android.view.View;
import android.widget.EditText;

/**
 * View helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** True when the field holds non-whitespace text. */
    public static boolean isFieldFilled(EditText field) {
        // Unlike Utility.requiredFieldValid, a null field returns false instead of throwing.
        return field != null && field.getText() != null && field.getText().toString().trim().length() > 0;
    }

    /** Sets the view's opacity; alpha runs from 0 (transparent) to 255 (opaque). */
    public static void setAlpha(View view, int alpha) {
        // The value is clamped to 0..255 before being scaled to View's 0..1 float: 128 gives about
        // 0.502, 300 gives 1.0, and -5 gives 0.
        view.setAlpha(Math.max(0, Math.min(255, alpha)) / 255f);
    }
}
