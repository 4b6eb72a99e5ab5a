package com.pelmetia.mobile.secure;

/**
 * Patterns for the ids found in secure messages.
 */
public final class SecurePatterns {

    /**
     * A policy uuid, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e". It is found in a TDF remote key
     * URI ".../api/policies/&lt;uuid&gt;/contract" and in a "Message ID: &lt;uuid&gt;" metadata line.
     */
    public static final String POLICY_UUID_REGEX =
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    private SecurePatterns() {
    }
}
