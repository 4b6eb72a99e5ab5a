/*
 * Returns the first part of a message that matches the policy UUID pattern, or null when the
 * message is null or nothing matches; the pattern is compiled once.
 */
package com.pelmetia.mobile.secure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcher {

    private static final Pattern pattern = Pattern.compile(SecurePatterns.POLICY_UUID_REGEX);

    public static String extractFirstMatch(String message) {
        String result = null;
        if (message != null) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                result = matcher.group();
            }
        }
        return result;
    }
}
