/*
 * Picks the active environment and builds a Config of service URLs for it from system properties
 * and a private preferences file. getEnvironment caches the environment in a static field once
 * preferences can be read, and setEnvironment overwrites that cache and persists the choice.
 * Config.read resolves serverUrl first and derives every other URL from it unless a more specific
 * setting exists; contractBaseUrl is derived from the resolved acmUrl, so an acmUrl override moves
 * contract URLs too. Setting lookups are never cached: each call reads properties and preferences
 * again.
 */
package com.pelmetia.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.DI;

import java.net.URI;

/**
 * The one source of the service URLs. No address is built into the app: each environment reads
 * its URLs from settings, looked up in this order (the first one set wins):
 * <ol>
 *     <li>system property "pelmetia.&lt;environment key&gt;.&lt;name&gt;", then "pelmetia.&lt;name&gt;";</li>
 *     <li>SharedPreferences file "environment_config", key "&lt;environment key&gt;.&lt;name&gt;", then
 *     "&lt;name&gt;".</li>
 * </ol>
 * Names: "serverUrl" (base URL of one server that serves all of the endpoints below),
 * and, each overriding what is derived from serverUrl: "accountsUrl" (serverUrl + "accounts/"),
 * "acmUrl" (serverUrl + "acm/"), "contractBaseUrl" (acmUrl + "api/policies/"), "secureHost"
 * (host and port of serverUrl), "imapProvidersUrl" (serverUrl + "config/providers.json"),
 * "exchangeProvidersUrl" (serverUrl + "config/providers-eas.json"), "analyticsUrl" (serverUrl +
 * "analytics/", where the analytics client uploads; the client's own servers when not set) and
 * "apiKey" (analytics project key, none by default). A URL that is not set is null.
 * <p>
 * The chosen environment is kept in the same preferences file (key "environment"); before any
 * choice it comes from the setting "pelmetia.environment", else it is PRODUCTION.
 */
public final class EnvironmentConfig {

    private static final String PREFERENCES_NAME = "environment_config";
    private static final String KEY_ENVIRONMENT = "environment";
    private static final String PROPERTY_PREFIX = "pelmetia.";

    /**
     * Null until getEnvironment runs with preferences available or setEnvironment is called; read
     * and written only inside the synchronized methods.
     */
    private static Environment environment;

    private EnvironmentConfig() {
    }

    public enum Environment {
        PRODUCTION("production"),
        STAGING("staging"),
        DEVELOPMENT("development");

        private final String preferenceKey;

        Environment(String preferenceKey) {
            this.preferenceKey = preferenceKey;
        }

        /**
         * The value the developer-options list stores for this environment.
         */
        public String getPreferenceKey() {
            return preferenceKey;
        }

        /**
         * An unknown or null key gives PRODUCTION.
         */
        public static Environment fromPreferenceKey(String key) {
            for (Environment value : values()) {
                // The match is exact and case-sensitive, so "Staging" gives PRODUCTION, and equals
                // on a null key is simply false rather than throwing.
                if (value.preferenceKey.equals(key)) {
                    return value;
                }
            }
            return PRODUCTION;
        }

        /**
         * Read from the settings on every call, so a changed setting applies to the next request
         * built.
         */
        public Config getConfig() {
            return Config.read(this);
        }
    }

    public static final class Config {
        private final String accountsUrl;
        private final String acmUrl;
        private final String apiKey;
        private final String contractBaseUrl;
        private final String secureHost;
        private final String imapProvidersUrl;
        private final String exchangeProvidersUrl;
        private final String analyticsUrl;

        private Config(String accountsUrl, String acmUrl, String apiKey, String contractBaseUrl,
                String secureHost, String imapProvidersUrl, String exchangeProvidersUrl, String analyticsUrl) {
            this.accountsUrl = accountsUrl;
            this.acmUrl = acmUrl;
            this.apiKey = apiKey;
            this.contractBaseUrl = contractBaseUrl;
            this.secureHost = secureHost;
            this.imapProvidersUrl = imapProvidersUrl;
            this.exchangeProvidersUrl = exchangeProvidersUrl;
            this.analyticsUrl = analyticsUrl;
        }

        static Config read(Environment environment) {
            // The trailing slash is added before anything is appended, so a serverUrl ending in
            // "app" becomes "app/" and imapProvidersUrl ends "app/config/providers.json".
            String serverUrl = withSlash(setting(environment, "serverUrl"));
            // acmUrl is slashed before contractBaseUrl is joined to it, so an acmUrl override
            // without a trailing slash still yields "acm-override/api/policies/"; of the overrides
            // only acmUrl and accountsUrl get this treatment.
            String acmUrl = withSlash(setting(environment, "acmUrl", join(serverUrl, "acm/")));
            return new Config(
                    withSlash(setting(environment, "accountsUrl", join(serverUrl, "accounts/"))),
                    acmUrl,
                    setting(environment, "apiKey"),
                    setting(environment, "contractBaseUrl", join(acmUrl, "api/policies/")),
                    setting(environment, "secureHost", authorityOf(serverUrl)),
                    setting(environment, "imapProvidersUrl", join(serverUrl, "config/providers.json")),
                    setting(environment, "exchangeProvidersUrl",
                            join(serverUrl, "config/providers-eas.json")),
                    setting(environment, "analyticsUrl", join(serverUrl, "analytics/")));
        }

        /**
         * Base URL of the accounts service, ending in "/".
         */
        public String getAccountsUrl() {
            return accountsUrl;
        }

        /**
         * Base URL of the ACM (policy and contract) service, ending in "/".
         */
        public String getAcmUrl() {
            return acmUrl;
        }

        public String getApiKey() {
            return apiKey;
        }

        /**
         * Contract URLs are this value + policy uuid + "/contract".
         */
        public String getContractBaseUrl() {
            return contractBaseUrl;
        }

        /**
         * Authority (host, optionally ":port") of the secure reader web app.
         */
        public String getSecureHost() {
            return secureHost;
        }

        public String getImapProvidersUrl() {
            return imapProvidersUrl;
        }

        public String getExchangeProvidersUrl() {
            return exchangeProvidersUrl;
        }

        public String getAnalyticsUrl() {
            return analyticsUrl;
        }
    }

    public static synchronized Environment getEnvironment() {
        if (environment != null) {
            return environment;
        }
        SharedPreferences preferences = preferences();
        // Before any context is registered preferences is null, so only the system property can
        // decide.
        String stored = preferences == null ? null : preferences.getString(KEY_ENVIRONMENT, null);
        // A stored choice wins over the system property, so the property matters only until
        // setEnvironment has persisted a value.
        Environment current = Environment.fromPreferenceKey(
                stored != null ? stored : System.getProperty(PROPERTY_PREFIX + KEY_ENVIRONMENT));
        // Kept only once the stored choice could be read.
        if (preferences != null) {
            environment = current;
        }
        // When preferences were unavailable nothing is cached, so a later call repeats the lookup
        // and picks up the stored choice once a context exists.
        return current;
    }

    /**
     * Switches the environment and keeps the choice across restarts. Services built earlier keep
     * their URL until they are rebuilt.
     */
    public static synchronized void setEnvironment(Environment newEnvironment) {
        // The cache is set even when preferences are null, so the choice holds for this process
        // but does not survive a restart; apply writes the file asynchronously.
        environment = newEnvironment;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putString(KEY_ENVIRONMENT, newEnvironment.getPreferenceKey()).apply();
        }
    }

    public static Config getCurrentConfig() {
        return getEnvironment().getConfig();
    }

    private static String setting(Environment environment, String name, String fallback) {
        String value = setting(environment, name);
        // A blank setting counts as unset, because setting returns null for it, so the fallback is
        // used.
        return value != null ? value : fallback;
    }

    private static String setting(Environment environment, String name) {
        String scopedName = environment.getPreferenceKey() + "." + name;
        // Lookup order for STAGING and "serverUrl": property "pelmetia.staging.serverUrl",
        // property "pelmetia.serverUrl", preference "staging.serverUrl", preference "serverUrl". A
        // blank property is non-null here, so it stops the lookup and hides any preference value.
        String value = System.getProperty(PROPERTY_PREFIX + scopedName);
        if (value == null) {
            value = System.getProperty(PROPERTY_PREFIX + name);
        }
        if (value == null) {
            SharedPreferences preferences = preferences();
            if (preferences != null) {
                // The unscoped preference is passed as the default of the scoped one, so the
                // scoped key wins whenever both are stored.
                value = preferences.getString(scopedName, preferences.getString(name, null));
            }
        }
        // Values are trimmed, so " x " is returned as "x", and an all-whitespace value becomes
        // null.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * The app's preferences, or null while no application context is registered (e.g. plain JVM
     * code that runs before the app starts).
     */
    private static SharedPreferences preferences() {
        Context context;
        try {
            // Any RuntimeException from this lookup is treated as having no context, giving null
            // instead of propagating.
            context = DI.get(Context.class);
        } catch (RuntimeException e) {
            return null;
        }
        return context == null ? null : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String withSlash(String url) {
        // Null passes through; "a" becomes "a/" and "a/" is returned unchanged.
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    private static String join(String base, String path) {
        // A null base gives null, so with no serverUrl every derived URL is null unless set
        // directly.
        return base == null ? null : base + path;
    }

    private static String authorityOf(String url) {
        return url == null ? null : URI.create(url).getRawAuthority();
    }
}
