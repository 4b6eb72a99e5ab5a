/*
 * Cuts plain text at the first signature delimiter line.
 */
package com.melletix.k9.message.signature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts a plain-text signature: everything from the "-- " delimiter line on.
 */
public final class TextSignatureRemover {
    /**
     * Needs two dashes and exactly one space on their own line; DOTALL lets the match run to the
     * end.
     */
    private static final Pattern DASH_SIGNATURE_PLAIN = Pattern.compile("\r?\n-- \r?\n.*", Pattern.DOTALL);

    private TextSignatureRemover() {
    }

    public static String stripSignature(String content) {
        if (content == null) {
            return null;
        }
        Matcher matcher = DASH_SIGNATURE_PLAIN.matcher(content);
        if (matcher.find()) {
            // The preceding line break is cut too, e.g. "Hi\n-- \nBob" becomes "Hi".
            return content.substring(0, matcher.start());
        }
        return content;
    }
}
