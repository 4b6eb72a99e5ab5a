/*
 * Returns the HTML unchanged unless a dash delimiter appears before any blockquote; otherwise it
 * cuts at the delimiter.
 */
package com.melletix.k9.message.signature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts an HTML signature: everything from a "-- " delimiter line (or a signature block) on,
 * outside quoted parts.
 */
public final class HtmlSignatureRemover {
    /**
     * Two dashes, optionally followed by spaces or &nbsp;, between br tags or newlines.
     */
    private static final Pattern DASH_SIGNATURE_HTML = Pattern.compile(
            "(<br\\s*/?>|\r?\n)\\s*--\\s*(&nbsp;)?\\s*(<br\\s*/?>|\r?\n)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKQUOTE_START = Pattern.compile("<blockquote", Pattern.CASE_INSENSITIVE);

    private HtmlSignatureRemover() {
    }

    public static String stripSignature(String content) {
        if (content == null) {
            return null;
        }
        Matcher dashSignature = DASH_SIGNATURE_HTML.matcher(content);
        if (!dashSignature.find()) {
            return content;
        }
        Matcher blockquote = BLOCKQUOTE_START.matcher(content);
        // Only the first delimiter is tested; if a blockquote starts earlier, everything is kept
        // even when a later delimiter lies outside quotes.
        if (blockquote.find() && blockquote.start() < dashSignature.start()) {
            return content;
        }
        // The cut starts at the break before the dashes, so that break goes too.
        return content.substring(0, dashSignature.start());
    }
}
