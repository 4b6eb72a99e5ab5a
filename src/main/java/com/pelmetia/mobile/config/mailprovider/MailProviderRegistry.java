package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import com.melletix.k9.mail.ConnectionSecurity;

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

/**
 * Allows looking up mail provider information given a domain name.
 *
 * <p>
 * The backing file is downloaded from the Internet and stored in the application's private storage.
 * A static copy of the same file is used as fallback if the dynamic file is missing or can't be
 * read.
 * </p>
 */
public class MailProviderRegistry {

    /**
     * Same rule as the EAS registry: letters, digits, hyphens and backslash escapes make an exact
     * domain, and anything else is a regular expression.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("([a-zA-Z0-9\\-]|\\\\.)+");

    /**
     * Used when an entry has no mailboxes object. All five names are set, so every localized
     * default is replaced.
     */
    private static final MailboxNames DEFAULT_MAILBOXES =
            new MailboxNames("Archive", "Drafts", "Sent", "Junk", "Deleted");

    /**
     * Load the provider settings and create a new instance.
     *
     * @param context May be an application context.
     */
    public static MailProviderRegistry load(Context context) {
        // Reads the downloaded providers.json from the files directory, or the bundled asset when
        // that file is missing or unreadable.
        ProviderSource source = CachedProviderSource.create(
                context.getApplicationContext(), "config/providers.json", MailProvidersSource.configFile(context));
        return parse(source.load());
    }

    /**
     * Validation is a full parse. Any exception it throws marks the content invalid.
     */
    public static ProviderValidator validator() {
        return new ProviderValidator() {
            @Override
            public void validate(String content) {
                parse(content);
            }
        };
    }

    static MailProviderRegistry parse(String config) {
        MailProviderRegistry registry = new MailProviderRegistry();
        registry.parseAll(config);
        return registry;
    }

    /**
     * providersByName is keyed by normalized exact domain, not by provider name. On duplicates,
     * the last provider parsed wins.
     */
    private Map<String, MailProviderEntry> providersByName = new HashMap<>();
    private Map<String, MailProviderEntry> providersByMxHost = new HashMap<>();

    /** List of all known providers. */
    private List<MailProviderEntry> providers = new ArrayList<>();

    /** Create a new instance. No I/O is performed in the constructor. */
    private MailProviderRegistry() { /* use the static methods load() or parse() */ }

    /**
     * Look up the server settings for a given email address.
     *
     * @param email The email address of the account.
     * @return The settings for the corresponding email provider or <tt>null</tt>.
     */
    public ProviderSettings find(String email) {
        // The part after the last '@' is matched; without one, the whole argument is the domain.
        return findSettings(email, email.substring(email.lastIndexOf('@') + 1));
    }

    /**
     * Always looks up the gmail.com entry, but still expands hostnames with the given email's
     * domain.
     */
    public ProviderSettings getGmailSettings(String email) {
        return findSettings(email, "gmail.com");
    }

    /**
     * The first MX host in the caller's order that has a provider wins. An empty list or no known
     * host gives null. Hosts must match the file's strings exactly.
     */
    public ProviderSettings findByMx(String email, List<String> mxList) {
        ProviderSettings result = null;
        for (String mx : mxList) {
            if (providersByMxHost.containsKey(mx)) {
                MailProviderEntry provider = providersByMxHost.get(mx);
                result = toSettings(email, provider);
                break;
            }
        }
        return result;
    }

    /**
     * Retrieve the special folder names for the given email address.
     * @param email Address of the account to query the provider information for.
     * @return Mailbox names for the given account.
     */
    public MailboxNames getMailboxNames(String email) {
        // Never null for a found provider, because entries without mailboxes get
        // DEFAULT_MAILBOXES.
        MailProviderEntry provider = findEntry(email.substring(email.lastIndexOf('@') + 1));
        if (provider == null) {
            return null;
        }

        return provider.mailboxes;
    }

    /**
     * Whether the provider for the given email address requires a user name.
     * @param email Address of the account to query the provider information for.
     * @return True if a provider is found and it requires a user name, false otherwise.
     */
    public boolean requiresUsername(String email) {
        ProviderSettings settings = find(email);
        return settings != null && settings.requireUsername;
    }

    private ProviderSettings findSettings(String email, String domain) {
        MailProviderEntry provider = findEntry(domain);
        if (provider == null) {
            return null;
        }
        return toSettings(email, provider);
    }

    /**
     * Exact domains win over patterns, and the first pattern in parse order wins. Entries listed
     * only by MX are never returned here.
     */
    private MailProviderEntry findEntry(String domain) {
        if (providersByName.containsKey(domain)) {
            return providersByName.get(domain);
        }

        // We need to test *all* entries in order to find a matching pattern
        for (MailProviderEntry entry : providers) {
            for (Pattern pattern : entry.domainPatterns) {
                if (pattern.matcher(domain).matches()) {
                    return entry;
                }
            }
        }

        return null;
    }

    private ProviderSettings toSettings(String email, MailProviderEntry provider) {
        ProviderSettings result = new ProviderSettings();
        // Gmail handling is keyed on the provider name, not on the looked-up domain.
        result.googleMail = "googlemail.com".equals(provider.name);
        result.requireUsername = provider.requireUsername;

        // incoming and outgoing are never null here, because addProvider drops entries whose
        // server parse returns null.
        ServerSettings incoming = provider.incomingServer;
        result.incomingSecurity = incoming.connectionSecurity;
        result.incomingHost = expandHostname(incoming, email);
        result.incomingPort = incoming.port;

        ServerSettings outgoing = provider.outgoingServer;
        result.outgoingSecurity = outgoing.connectionSecurity;
        result.outgoingHost = expandHostname(outgoing, email);
        result.outgoingPort = outgoing.port;

        // Update special folder names
        MailboxNames mailboxNames = provider.mailboxes;
        // The null checks keep the localized defaults set by the ProviderSettings constructor.
        if (mailboxNames.archiveFolder != null) {
            result.archiveFolder = mailboxNames.archiveFolder;
        }
        if (mailboxNames.draftsFolder != null) {
            result.draftsFolder = mailboxNames.draftsFolder;
        }
        if (mailboxNames.sentFolder != null) {
            result.sentFolder = mailboxNames.sentFolder;
        }
        if (mailboxNames.spamFolder != null) {
            result.spamFolder = mailboxNames.spamFolder;
        }
        if (mailboxNames.trashFolder != null) {
            result.trashFolder = mailboxNames.trashFolder;
        }

        return result;
    }

    private String expandHostname(ServerSettings settings, String email) {
        // Replaces every {domain} with the part after the last '@', or the whole argument without
        // one. For example, imap.{domain} with jane@example.com gives imap.example.com.
        return settings.hostname.replaceAll("\\{domain\\}",
                email.substring(email.lastIndexOf('@') + 1));
    }

    /** Convert the static configuration into an in-memory format. */
    private void parseAll(String config) {
        // Declared outside the try so the error names the entry being parsed. It stays null when
        // the top-level JSON is malformed. Any JSON error aborts the whole parse.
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

    /** Process a single provider entry and add it to the internal storage. */
    private void addProvider(String name, JSONObject object) throws JSONException {
        boolean requireUsername = object.has("require-username")
                && object.getBoolean("require-username");

        // Unlike the EAS registry, servers is mandatory. A missing servers, imap or smtp key, or
        // an empty array, throws and fails the whole parse.
        JSONObject servers = object.getJSONObject("servers");

        ServerSettings incoming = parseServer(servers.getJSONArray("imap").getJSONObject(0));
        // Entries without a hostname or without TLS are dropped silently before their domains are
        // read, so they are never reachable.
        if (incoming == null) {
            return;
        }

        ServerSettings outgoing = parseServer(servers.getJSONArray("smtp").getJSONObject(0));
        if (outgoing == null) {
            return;
        }

        // Some providers don't list their special folder names
        // We default to the typical folder names used by IMAP servers
        MailboxNames mailboxNames = object.has("mailboxes")
                ? parseMailboxes(object.getJSONObject("mailboxes"))
                : DEFAULT_MAILBOXES;

        List<String> mxList = readStringList(object, "mx");
        List<Pattern> domainPatterns = new ArrayList<>();
        List<String> exactDomains = new ArrayList<>();

        for (String domainMatch : readStringList(object, "domain-match")) {
            if (isExactDomain(domainMatch)) {
                exactDomains.add(normalizeDomain(domainMatch));
            } else {
                // An invalid expression throws PatternSyntaxException, which parseAll does not
                // catch but which still fails validation.
                domainPatterns.add(Pattern.compile(domainMatch));
            }
        }

        // If no MX records and no domain match information is given, skip this entry.
        if (mxList.isEmpty() && exactDomains.isEmpty() && domainPatterns.isEmpty()) {
            return;
        }

        MailProviderEntry entry = new MailProviderEntry(name, domainPatterns, incoming, outgoing,
                mailboxNames, requireUsername);
        // Added only after every check has passed, so the lookup maps never point at a skipped
        // entry.
        providers.add(entry);

        for (String domain : exactDomains) {
            providersByName.put(domain, entry);
        }

        for (String mx : mxList) {
            providersByMxHost.put(mx, entry);
        }
    }

    /**
     * Process the entry describing incoming or outgoing server entry.
     *
     * @return A parsed server entry or <tt>null</tt> if the server entry has invalid values.
     */
    private ServerSettings parseServer(JSONObject server) throws JSONException {
        if (!server.has("hostname")) {
            return null; // assume this server is not supported
        }

        // Security is decided before the port is read, so a plain-text entry without a port is
        // dropped instead of failing the parse.
        ConnectionSecurity security = parseSecurity(server);

        if (security == ConnectionSecurity.NONE) {
            return null; // assume this is not supported
        }

        String hostname = server.getString("hostname");
        // The port is required. A missing port throws and fails the whole parse.
        int port = server.getInt("port");

        return new ServerSettings(hostname, port, security);
    }

    private ConnectionSecurity parseSecurity(JSONObject server) throws JSONException {
        boolean sslOnConnect = server.has("ssl") && server.getBoolean("ssl");
        boolean tlsOnConnect = server.has("tls") && server.getBoolean("tls");
        boolean startTls = server.has("starttls") && server.getBoolean("starttls");

        // ssl or tls wins over starttls. For example, ssl true together with starttls true gives
        // SSL_TLS_REQUIRED.
        if (sslOnConnect || tlsOnConnect) {
            return ConnectionSecurity.SSL_TLS_REQUIRED;
        }

        if (startTls) {
            return ConnectionSecurity.STARTTLS_REQUIRED;
        }

        // Consider the connection insecure if no TLS is flagged.

        return ConnectionSecurity.NONE;
    }

    private MailboxNames parseMailboxes(JSONObject mailboxes) throws JSONException {
        // All five names are required, and a missing key throws. allmail fills the slot that
        // DEFAULT_MAILBOXES gives to "Archive".
        String allMail = mailboxes.getString("allmail");
        String drafts = mailboxes.getString("drafts");
        String sentMail = mailboxes.getString("sentmail");
        String spam = mailboxes.getString("spam");
        String trash = mailboxes.getString("trash");

        return new MailboxNames(allMail, drafts, sentMail, spam, trash);
    }

    /** Whether a domain match entry is an exact domain name or a pattern. */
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
        // A missing key yields an immutable empty list, while a non-array value throws.
        if (!object.has(key)) {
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
