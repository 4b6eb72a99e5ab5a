/*
 * Accepts a device id only if it is 1 to 32 ASCII letters or digits; null, empty, longer or
 * punctuated strings all fail.
 */
package com.pelmetia.mobile.setup.eas;

import java.util.regex.Pattern;

public class AlphanumericValidator {
    private final Pattern pattern;

    /* package */ AlphanumericValidator() {
        pattern = Pattern.compile("[a-zA-Z0-9]{1,32}");
    }

    public static AlphanumericValidator create() {
        return new AlphanumericValidator();
    }

    public boolean isValid(String deviceId) {
        return deviceId != null && pattern.matcher(deviceId).matches();
    }
}
