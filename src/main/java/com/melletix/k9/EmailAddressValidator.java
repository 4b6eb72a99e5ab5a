/*
 * Tests the whole text against one address pattern; null is rejected.
 */
package com.melletix.k9;

import java.util.regex.Pattern;

/**
 * Checks that a text is a plausible e-mail address (local part @ domain, such as user@localhost).
 */
public class EmailAddressValidator {
    /**
     * a@-x fails because each domain label must start with a letter or digit.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})*");

    public boolean isValidAddressOnly(CharSequence text) {
        return text != null && EMAIL_ADDRESS_PATTERN.matcher(text).matches();
    }
}
