/*
 * Turns a JSON object keyed by provider name into EAS provider entries, and answers lookups by
 * email address or by provider name with ProviderInfo. load reads the downloaded copy named by
 * EasProviderSource.configFile, falling back to the bundled asset, and hands the text to parse.
 * validator runs the same parse, so a download is accepted only if it would load. Domain lookups
 * check the exact-domain map first, then each entry's regex patterns in list order.
 */
package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasProviderRegistry {

    /**
     * A domain-match value is exact when it has only letters, digits, hyphens and
     * backslash-escaped characters, such as example\.com. Anything else, such as .*\.example\.com,
     * is compiled as a regex instead.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("([a-zA-Z0-9\\-]|\\\\.)+");

    private Map<String, EasProviderEntry> providersByName = new HashMap<>();
    private Map<String, EasProviderEntry> providersByExactDomain = new HashMap<>();
    private Map<String, EasProviderEntry> providersByMxHost = new HashMap<>();
    /**
     * Insertion order decides which provider wins when patterns of several entries match the same
     * domain. The maps keep only the last provider put under a key.
     */
    private List<EasProviderEntry> providers = new ArrayList<>();

    public static EasProviderRegistry load(Context context) {
        ProviderSource source = CachedProviderSource.create(
                context.getApplicationContext(), "config/providers-eas.json", EasProviderSource.configFile(context));
        // A malformed file throws RuntimeException from parseAll rather than yielding an empty
        // registry.
        return parse(source.load());
    }

    public static ProviderValidator validator() {
        return new ProviderValidator() {
            @Override
            public void validate(String content) {
                // The parsed registry is discarded; only a thrown exception matters, and it makes
                // the updater reject the download.
                parse(content);
            }
        };
    }

    static EasProviderRegistry parse(String config) {
        EasProviderRegistry registry = new EasProviderRegistry();
        registry.parseAll(config);
        return registry;
    }

    private EasProviderRegistry() { /* use the static methods load() or parse() */ }

    /**
     * The part after the last '@' is compared with the exact domains and patterns; without one,
     * the whole argument is the domain.
     */
    public ProviderInfo find(String email) {
        // The whole email, not just its domain part, is passed on and ends up in
        // ProviderInfo.domain.
        return resolve(email, email.substring(email.lastIndexOf('@') + 1));
    }

    private ProviderInfo resolve(String email, String domain) {
        EasProviderEntry provider = findByDomainMatch(domain);
        if (provider == null) {
            return null;
        }
        return toSettings(email, provider);
    }

    private EasProviderEntry findByDomainMatch(String domain) {
        // Exact domains are compared case-sensitively as map keys, so MAIL.Example.com misses an
        // entry for mail.example.com unless a pattern matches it.
        if (providersByExactDomain.containsKey(domain)) {
            return providersByExactDomain.get(domain);
        }

        for (EasProviderEntry entry : providers) {
            for (Pattern pattern : entry.domainPatterns) {
                // matches() requires the whole domain to fit the pattern, and the first matching
                // entry in list order is returned.
                if (pattern.matcher(domain).matches()) {
                    return entry;
                }
            }
        }

        return null;
    }


    public ProviderInfo findByName(String providerName, String email) {
        // Keys are the top-level JSON names, so this lookup ignores domains entirely.
        EasProviderEntry provider = providersByName.get(providerName);
        if (provider == null) {
            return null;
        }
        return toSettings(email, provider);
    }

    private ProviderInfo toSettings(String email, EasProviderEntry provider) {
        boolean isGoogleMail = provider.name.equals("googlemail.com");
        // incomingServer is null when the entry has no servers object or its first server has no
        // hostname; the host is then null.
        String host = provider.incomingServer != null ? provider.incomingServer.host : null;

        return new ProviderInfo(email, host, isGoogleMail, provider.requireUsername, provider.secureMessage, provider.forceProvisionCommand);
    }

    private void parseAll(String config) {
        // Declared outside the try so the error message can name the entry being parsed. It stays
        // null if the top-level JSON fails to parse.
        String providerName = null;
        try {
            JSONObject json = new JSONObject(config);
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                providerName = names.next();
                JSONObject object = json.getJSONObject(providerName);

                addProvider(providerName, object);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing provider settings: "
                    + providerName, e);
        }
    }

    private void addProvider(String name, JSONObject object) throws JSONException {
        // Absent flags default to false; a present value that can't be read as a boolean throws
        // JSONException.
        boolean requireUsername = object.has("require-username")
                && object.getBoolean("require-username");

        boolean secureMessage = object.has("secure-message-despite-prefix")
                && object.getBoolean("secure-message-despite-prefix");

        boolean forceProvisionCommand = object.has("force-provision-command")
                && object.getBoolean("force-provision-command");

        ServerAddress incomingServer = parseIncoming(object);

        List<String> mxList = readStringList(object, "mx");
        List<Pattern> domainPatterns = new ArrayList<>();
        List<String> exactDomains = new ArrayList<>();

        for (String domainMatch : readStringList(object, "domain-match")) {
            if (isExactDomain(domainMatch)) {
                String sanitizedDomainMatch = normalizeDomain(domainMatch);
                exactDomains.add(sanitizedDomainMatch);
            } else {
                // An invalid regex throws PatternSyntaxException, which the JSONException catch in
                // parseAll does not wrap.
                Pattern pattern = Pattern.compile(domainMatch);
                domainPatterns.add(pattern);
            }
        }

        // The entry is kept even without domain matches, in which case only findByName reaches it.
        EasProviderEntry entry = new EasProviderEntry(name, domainPatterns, incomingServer,
                requireUsername, secureMessage, forceProvisionCommand);
        providers.add(entry);

        for (String domain : exactDomains) {
            providersByExactDomain.put(domain, entry);
        }

        for (String mx : mxList) {
            providersByMxHost.put(mx, entry);
        }

        providersByName.put(name, entry);
    }

    private ServerAddress parseIncoming(JSONObject object) throws JSONException {
        if (!object.has("servers")) {
            return null;
        }

        JSONObject servers = object.getJSONObject("servers");
        // Only the first eas server is used; a missing or empty eas array throws JSONException.
        JSONObject incoming = servers.getJSONArray("eas").getJSONObject(0);
        return parseServer(incoming);
    }

    private ServerAddress parseServer(JSONObject server) throws JSONException {
        if (!server.has("hostname")) {
            return null;
        }

        String hostname = server.getString("hostname");
        int port = server.has("port") ? server.getInt("port") : 443;

        return new ServerAddress(hostname, port);
    }

    private boolean isExactDomain(String domainPattern) {
        return DOMAIN_PATTERN.matcher(domainPattern).matches();
    }

    /**
     * A valid domain pattern consisting of alphanumeric characters or a hyphen (-) or an escape
     * followed by a dot (.) can be treated as valid domain. Hence, we remove the escape character
     * of the domain name to make it a valid domain.
     *
     * @param domainPattern Exact domain pattern for our lookup.
     */
    private String normalizeDomain(String domainPattern) {
        // Each backslash is dropped and the character after it kept. For example, example\.com
        // becomes example.com.
        return domainPattern.replaceAll("\\\\(.)", "$1");
    }

    private List<String> readStringList(JSONObject object, String key) throws JSONException {
        if (!object.has(key)) {
            // A missing key yields an empty, immutable list, which callers only iterate.
            return Collections.emptyList();
        }

        JSONArray values = object.getJSONArray(key);
        int count = values.length();
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            result.add(values.getString(i));
        }

        return result;
    }
}
