/*
 * Exposes boolean switches read from system properties with a fixed default per switch, and
 * nothing is cached. flag reads "pelmetia.feature.<name>", trims it and parses it with
 * Boolean.parseBoolean, so only "true" in any letter case turns a switch on. Any other value that
 * is set, including "yes", "1" or a blank string, turns the switch off, even for switches whose
 * default is true.
 */
package com.pelmetia.mobile;

/**
 * Build switches of the app. Each switch has a fixed default and can be set for a run with the
 * system property "pelmetia.feature.&lt;name&gt;" ("true" or "false"); the property is read on
 * every call.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /**
     * Trusts locally cached settings instead of asking the servers (setup check), and skips the
     * key re-upload on HTTP 412.
     */
    public static boolean isLocalTrustEnabled() {
        return flag("localTrust", false);
    }

    /**
     * A restricted build starts forward, revoke, expiration and the dashboard tabs as denied.
     */
    public static boolean isRestricted() {
        return flag("restricted", false);
    }

    /**
     * Leaves contract keys unresolved.
     */
    public static boolean isKeyResolutionDeferred() {
        return flag("keyResolutionDeferred", false);
    }

    /**
     * Usage analytics through Amplitude, for accounts whose "Send usage data" is on. The client
     * uploads to EnvironmentConfig's analyticsUrl with its apiKey.
     */
    public static boolean isAmplitudeEnabled() {
        // On by default; setting the property to anything other than "true" disables it.
        return flag("amplitude", true);
    }

    public static boolean isCrashlyticsEnabled() {
        return flag("crashlytics", true);
    }

    /**
     * Falls back to the cached settings and app-id bundle when a fetch fails.
     */
    public static boolean isCacheFallbackEnabled() {
        return flag("cacheFallback", true);
    }

    /**
     * Ignores the organisation public key, so policy keys are not encrypted to it.
     */
    public static boolean isEncryptionDisabled() {
        return flag("encryptionDisabled", false);
    }

    /**
     * Sends the policy key as the legacy hex "key" field instead of a key list.
     */
    public static boolean isLegacyKeyEnabled() {
        return flag("legacyKey", false);
    }

    private static boolean flag(String name, boolean defaultValue) {
        String value = System.getProperty("pelmetia.feature." + name);
        // Only an absent property gives the default; a present but unparseable value yields false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
