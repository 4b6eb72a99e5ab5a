// Stand-in for the app's own backend, which can't be had here (what it answers: the class comment).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stand-in for the app's own backend, which can't be had here: one small HTTP server on this
 * machine's loopback for all of the backend's endpoints. The app finds it through the setting
 * pelmetia.serverUrl (EnvironmentConfig), which the start command points at this server; the
 * accounts base is serverUrl + "accounts/", the ACM base serverUrl + "acm/". Everything it answers
 * is computed from what it was sent and what it keeps in memory (registrations, per-user settings,
 * search keys, device public keys, policies with their keys, stored payloads; all lost when it
 * stops).
 * <p>
 * Every call under accounts/ and acm/ needs the X-Pelmetia-Client header (else 400). "Auth" calls
 * need "Authorization: Pelmetia [["appId","email"],...]" whose pairs all name an active
 * registration (else 401). Endpoints:
 * <ul>
 * <li>POST accounts api/register {"userId":email,"platform","authMethod","state"}: a pending
 * registration under a new appId, with a link id of 32 hex digits; mails the activation message
 * to the address over SMTP (127.0.0.1, port system property host.smtpPort, default 3025) From
 * noreply-activation@activation.example: HTML whose div#pelmetia-activation-code holds the link
 * id in Base64 and whose a#pelmetia-activation links to email-activation with it. Answers the
 * bundle with emailActivationLink{firstHalfLinkId (the link id's first 16 digits),
 * expirationDateTime (a day on)}; 400 for a missing or invalid address, 502 when the mail fails.
 * <li>GET accounts email-activation?linkId=&amp;appId=: activates the registration when linkId is
 * its link id (404 otherwise, 410 once expired).
 * <li>GET accounts api/appIdBundle (auth): one bundle per pair, authorizedDomains = this host.
 * <li>GET accounts api/userSettings: one settings object per pair, kept per user (the org's RSA
 * key made at start, a template URL on this server; every user on an expired trial, without
 * revoking, expiring or forwarding control, unless a test's own call grantPaidPlan put the user on
 * the paid plan); an entry
 * {"error":{"name":"InvalidCredentialComboError"}} for a pair with no active registration (200).
 * <li>GET accounts api/client-config: the feature flags, generally available since start.
 * <li>POST accounts api/appIdBundle/public-key (auth) {"publicKey":PEM}: keeps the device key.
 * <li>POST accounts api/mx-lookup ["email",...]: one provider name per address, from the entry
 * for its domain in files/config/providers.json ("google", "office365", else the entry's first
 * label; "unknown" without one).
 * <li>GET acm api/search-key/ (auth): {"key":hex}, one random key per user.
 * <li>POST acm api/policies (auth, a caller must be the policy's owner, else 403): keeps the
 * policy under a new uuid with its key: the legacy hex "key", or the default of "keys" (type
 * "string", hex or base64; type "customer_managed": RSA-OAEP to the org key, unwrapped with the
 * org's private key; a key it can't unwrap gets 400 with a CustomerKeyServerError body). Answers
 * {uuid, storageLinks{payload, metadata}{upload, download}}, both URLs storage/&lt;uuid&gt;/&lt;part&gt;.
 * <li>PATCH acm api/policies/&lt;uuid&gt; (auth, owner only, else 403; 404 unknown): sets children
 * and the simplePolicy fields the body names; answers the policy.
 * <li>PATCH acm api/policies/forward (auth) {uuids, authorizedUsers}: one {addedUsers[, error]}
 * per uuid; the owner may forward, and so may a recipient of an active policy whose
 * authorizations hold "forward".
 * <li>POST acm api/policies/revoke (auth) {uuids}: {revokedPolicies}, the caller's own policies,
 * now deactivated (403 when none of them is the caller's).
 * <li>GET acm api/policies/&lt;uuid&gt;/contract (auth): the contract for the owner or a recipient
 * (emailUsers or forwarded to): the key as keyAccess "wrapped" (RSA-OAEP, SHA-1) to the device key
 * of the caller's appId, 412 while that appId has none (on every contract call: the app's
 * interceptor strips the X-SetPublicKeyOnPreconditionFailed header before sending); 403 UnauthorizedPolicyAccessError with
 * reason unauthorized, or (not for the owner) deactivated or expired (activeEnd passed).
 * <li>PUT / GET storage/&lt;uuid&gt;/payload|metadata (no headers needed): keeps the bytes, gives
 * them back.
 * <li>GET of a file it holds under its folder (stubs/host/backend/files), such as the
 * mail-provider registries config/providers.json and config/providers-eas.json and the
 * invitation template templates/invitation.mustache (the settings' templateUri).
 * <li>POST analytics/ (no headers needed), the analytics client's upload as a form: v, client (the
 * project key), e (a JSON array of events), upload_time and checksum (MD5 hex of v + client + e +
 * upload_time): keeps the events' names, prints "Analytics: &lt;count so far&gt; events received"
 * with the new ones, and answers "success" ("invalid_api_key" without a key,
 * "bad_checksum" when the checksum does not fit).
 * </ul>
 */
public class BackendServer {
    static final String ACTIVATION_SENDER = "noreply-activation@activation.example";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s\"<>]+@[^@\\s\"<>]+");
    private static final Pattern POLICY_PATH = Pattern.compile("/acm/api/policies/([^/]+)(/contract)?");
    private static final Pattern STORAGE_PATH = Pattern.compile("/storage/([^/]+)/(payload|metadata)");
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
    /** The provider name mx-lookup gives for a provider entry whose mail exchangers are in a domain. */
    private static final Map<String, String> PROVIDER_BY_MX_DOMAIN = new HashMap<>();
    static {
        PROVIDER_BY_MX_DOMAIN.put("google.com", "google");
        PROVIDER_BY_MX_DOMAIN.put("outlook.com", "office365");
    }

    private final HttpServer server;
    private final File root;
    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final String orgId = UUID.randomUUID().toString();
    private final String orgKeyPem;
    private final String orgKeyFingerprint;
    private final PrivateKey orgPrivateKey;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>(); // by appId
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>(); // by user
    private final Map<String, String> searchKeys = new ConcurrentHashMap<>(); // by user
    private final Set<String> paidUsers = ConcurrentHashMap.newKeySet();
    private final Map<String, String> devicePublicKeys = new ConcurrentHashMap<>(); // by appId
    private final Map<String, StoredPolicy> policies = new ConcurrentHashMap<>(); // by uuid
    private final Map<String, byte[]> storage = new ConcurrentHashMap<>(); // by "uuid/part"
    private final List<String> analyticsEvents = new ArrayList<>(); // names, in arrival order

    private static class Registration {
        String appId, userId, platform, authMethod, linkId;
        Instant expires;
        volatile boolean active;
    }

    /** A policy as the app sent it (less its keys; PATCH changes it), its key and who it was forwarded to. */
    private static class StoredPolicy {
        String owner;
        byte[] key;
        ObjectNode policy;
        final Set<String> forwarded = ConcurrentHashMap.newKeySet(); // lower case
    }

    public BackendServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            orgPrivateKey = pair.getPrivate();
            byte[] der = pair.getPublic().getEncoded();
            orgKeyPem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                    + "\n-----END PUBLIC KEY-----";
            orgKeyFingerprint = hex(MessageDigest.getInstance("SHA-256").digest(der));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/accounts/", this::serveApi);
        server.createContext("/acm/", this::serveApi);
        server.createContext("/storage/", this::serveStorage);
        server.createContext("/analytics/", this::analytics);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The names of the analytics events uploaded so far. */
    public synchronized List<String> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    /** Base URL, ending in "/", as EnvironmentConfig's serverUrl setting takes it. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                && file.getPath().startsWith(root.getPath() + File.separator);
        if (!found) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String type = file.getName().endsWith(".json") ? "application/json"
                : file.getName().endsWith(".mustache") ? "text/html; charset=UTF-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        // Retrofit 1 may double the slash between base and path; a trailing slash is optional.
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        try {
            if (exchange.getRequestHeaders().getFirst("X-Pelmetia-Client") == null) {
                sendJson(exchange, 400, error("MissingClientHeader"));
                return;
            }
            switch (exchange.getRequestMethod() + " " + path) {
                case "POST /accounts/api/register": register(exchange); break;
                case "GET /accounts/email-activation": activate(exchange); break;
                case "GET /accounts/api/appIdBundle": appIdBundle(exchange); break;
                case "GET /accounts/api/userSettings": userSettings(exchange); break;
                case "GET /accounts/api/client-config": clientConfig(exchange); break;
                case "POST /accounts/api/appIdBundle/public-key": publicKey(exchange); break;
                case "POST /accounts/api/mx-lookup": mxLookup(exchange); break;
                case "GET /acm/api/search-key": searchKey(exchange); break;
                case "POST /acm/api/policies": createPolicy(exchange); break;
                case "PATCH /acm/api/policies/forward": forward(exchange); break;
                case "POST /acm/api/policies/revoke": revoke(exchange); break;
                default:
                    Matcher policyPath = POLICY_PATH.matcher(path);
                    boolean contractPath = policyPath.matches() && policyPath.group(2) != null;
                    if (contractPath && "GET".equals(exchange.getRequestMethod())) {
                        contract(exchange, policyPath.group(1));
                    } else if (policyPath.matches() && !contractPath && "PATCH".equals(exchange.getRequestMethod())) {
                        updatePolicy(exchange, policyPath.group(1));
                    } else {
                        sendJson(exchange, 404, error("NotFound"));
                    }
            }
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            sendJson(exchange, 400, error("InvalidJson"));
        } catch (IllegalArgumentException e) {
            sendJson(exchange, 400, error("BadRequest"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, error("InternalError"));
        }
    }

    private void analytics(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String client = form.getOrDefault("client", ""), events = form.getOrDefault("e", "");
        String signed = form.getOrDefault("v", "") + client + events + form.getOrDefault("upload_time", "");
        String answer;
        try {
            answer = client.isEmpty() ? "invalid_api_key"
                    : !hex(MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8)))
                            .equals(form.get("checksum")) ? "bad_checksum" : "success";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if ("success".equals(answer)) {
            List<String> names = new ArrayList<>();
            json.readTree(events).forEach(event -> names.add(event.path("event_type").asText()));
            synchronized (this) {
                analyticsEvents.addAll(names);
                System.out.println("Analytics: " + analyticsEvents.size() + " events received (new: " + String.join(", ", names) + ")");
            }
        }
        send(exchange, "success".equals(answer) ? 200 : 400, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonNode body = readJson(exchange);
        String userId = body.path("userId").asText("").trim();
        if (!EMAIL.matcher(userId).matches()) {
            sendJson(exchange, 400, error("InvalidUserId"));
            return;
        }
        Registration registration = new Registration();
        registration.appId = UUID.randomUUID().toString();
        registration.userId = userId;
        registration.platform = body.path("platform").asText(null);
        registration.authMethod = body.path("authMethod").asText(null);
        registration.linkId = hex(randomBytes(16));
        registration.expires = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        try {
            mailActivation(registration, "http://" + authority(exchange) + "/");
        } catch (IOException e) {
            System.err.println("Backend stand-in: activation mail to " + userId + " failed: " + e);
            sendJson(exchange, 502, error("ActivationMailFailed"));
            return;
        }
        registrations.put(registration.appId, registration);
        Map<String, Object> answer = bundle(registration, exchange);
        answer.put("emailActivationLink", map("firstHalfLinkId", registration.linkId.substring(0, 16),
                "expirationDateTime", registration.expires.toString()));
        sendJson(exchange, 200, answer);
    }

    /** Sends the activation mail: the code (link id in Base64) and a link carrying the link id. */
    private void mailActivation(Registration registration, String baseUrl) throws IOException {
        String link = baseUrl + "accounts/email-activation?linkId=" + registration.linkId
                + "&amp;appId=" + registration.appId;
        String code = Base64.getEncoder().encodeToString(registration.linkId.getBytes(StandardCharsets.UTF_8));
        String message = "From: Activation <" + ACTIVATION_SENDER + ">\r\n"
                + "To: <" + registration.userId + ">\r\n"
                + "Subject: Activate your account\r\n"
                + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()) + "\r\n"
                + "Message-ID: <" + registration.linkId + "@activation.example>\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: text/html; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 7bit\r\n"
                + "\r\n"
                + "<html><body>\r\n"
                + "<p>Activate the app for " + registration.userId + ":</p>\r\n"
                + "<p><a id=\"pelmetia-activation\" href=\"" + link + "\">Activate</a></p>\r\n"
                + "<p>Activation code:</p>\r\n"
                + "<div id=\"pelmetia-activation-code\">" + code + "</div>\r\n"
                + "</body></html>";
        smtp(ACTIVATION_SENDER, registration.userId, message);
    }

    private void activate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Registration registration = registrations.get(query.getOrDefault("appId", ""));
        if (registration == null || !registration.linkId.equals(query.get("linkId"))) {
            sendJson(exchange, 404, error("InvalidActivationLink"));
        } else if (!registration.active && Instant.now().isAfter(registration.expires)) {
            sendJson(exchange, 410, error("ActivationLinkExpired"));
        } else {
            registration.active = true;
            send(exchange, 200, "text/plain", "Activated".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void appIdBundle(HttpExchange exchange) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        List<Object> bundles = new ArrayList<>();
        for (Registration registration : callers) {
            bundles.add(bundle(registration, exchange));
        }
        sendJson(exchange, 200, bundles);
    }

    /** Answered with 200 in any case, since the app reads an error entry only from a 200. */
    private void userSettings(HttpExchange exchange) throws IOException {
        List<Object> answer = new ArrayList<>();
        for (String[] pair : pairs(exchange)) {
            Registration registration = activeRegistration(pair);
            answer.add(registration == null ? error("InvalidCredentialComboError")
                    : settingsOf(registration.userId, exchange));
        }
        sendJson(exchange, 200, answer.isEmpty()
                ? Collections.singletonList(error("InvalidCredentialComboError")) : answer);
    }

    private void clientConfig(HttpExchange exchange) throws IOException {
        sendJson(exchange, 200, map("features", map("messageIntegrityAes256Gcm", true,
                "cksInternalIndicator", map("GA_date", started.toString()))));
    }

    private void publicKey(HttpExchange exchange) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        String pem = readJson(exchange).path("publicKey").asText("");
        if (parsePublicKeyPem(pem) == null) {
            sendJson(exchange, 400, error("InvalidPublicKey"));
            return;
        }
        for (Registration registration : callers) {
            devicePublicKeys.put(registration.appId, pem);
        }
        sendJson(exchange, 200, map());
    }

    private void mxLookup(HttpExchange exchange) throws IOException {
        JsonNode addresses = readJson(exchange);
        if (!addresses.isArray()) {
            sendJson(exchange, 400, error("InvalidJson"));
            return;
        }
        JsonNode providers = json.readTree(new File(root, "config/providers.json"));
        List<String> names = new ArrayList<>();
        for (JsonNode address : addresses) {
            String email = address.asText("");
            names.add(providerName(providers, email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT)));
        }
        sendJson(exchange, 200, names);
    }

    /** The name of the provider entry whose domain-match fits the domain, or "unknown". */
    private static String providerName(JsonNode providers, String domain) {
        for (Iterator<Map.Entry<String, JsonNode>> it = providers.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            for (JsonNode match : entry.getValue().path("domain-match")) {
                if (!Pattern.matches(match.asText(), domain)) {
                    continue;
                }
                for (JsonNode mx : entry.getValue().path("mx")) {
                    for (Map.Entry<String, String> known : PROVIDER_BY_MX_DOMAIN.entrySet()) {
                        if (mx.asText().toLowerCase(Locale.ROOT).endsWith("." + known.getKey())) {
                            return known.getValue();
                        }
                    }
                }
                return entry.getKey().split("\\.")[0];
            }
        }
        return "unknown";
    }

    private void searchKey(HttpExchange exchange) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        String userId = callers.get(0).userId;
        String key = searchKeys.computeIfAbsent(userId.toLowerCase(Locale.ROOT), user -> hex(randomBytes(32)));
        sendJson(exchange, 200, map("key", key));
    }

    private void createPolicy(HttpExchange exchange) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        JsonNode body = readJson(exchange);
        if (!body.isObject() || (body.has("simplePolicy") && !body.get("simplePolicy").isObject())) {
            throw new IllegalArgumentException("not a policy");
        }
        StoredPolicy stored = new StoredPolicy();
        stored.policy = (ObjectNode) body;
        stored.owner = body.path("owner").asText("");
        if (caller(callers, stored.owner) == null) {
            sendJson(exchange, 403, accessError("unauthorized"));
            return;
        }
        try {
            stored.key = policyKey(body);
        } catch (GeneralSecurityException e) {
            String host = URI.create("http://" + authority(exchange)).getHost();
            sendJson(exchange, 400, map("error", map("name", "CustomerKeyServerError:KeyUnwrapFailed",
                    "message", "The organization's key server could not unwrap the policy key (" + e.getMessage() + ")",
                    "details", map("ownerName", "Organization " + orgId, "ownerAdminEmail", "admin@" + host,
                            "ownerSupportUrl", "http://" + authority(exchange) + "/"))));
            return;
        }
        checkDate(stored.policy.with("simplePolicy"));
        stored.policy.remove(Arrays.asList("key", "keys"));
        String uuid = UUID.randomUUID().toString();
        stored.policy.put("uuid", uuid);
        if (!stored.policy.get("simplePolicy").hasNonNull("state")) {
            ((ObjectNode) stored.policy.get("simplePolicy")).put("state", "active");
        }
        policies.put(uuid, stored);
        String base = "http://" + authority(exchange) + "/storage/" + uuid + "/";
        sendJson(exchange, 200, map("uuid", uuid, "storageLinks", map(
                "payload", map("upload", base + "payload", "download", base + "payload"),
                "metadata", map("upload", base + "metadata", "download", base + "metadata"))));
    }

    /** The policy's AES key: the legacy hex "key", else the default (or first) entry of "keys". */
    private byte[] policyKey(JsonNode policy) throws GeneralSecurityException {
        byte[] key;
        if (policy.hasNonNull("key")) {
            key = unhex(policy.get("key").asText());
        } else {
            JsonNode chosen = null;
            for (JsonNode entry : policy.path("keys")) {
                if (chosen == null || (!chosen.path("details").path("isDefault").asBoolean()
                        && entry.path("details").path("isDefault").asBoolean())) {
                    chosen = entry;
                }
            }
            if (chosen == null) {
                throw new IllegalArgumentException("no key");
            }
            JsonNode details = chosen.path("details");
            String payload = details.path("payload").asText("");
            key = "hex".equals(details.path("encoding").asText()) ? unhex(payload) : Base64.getDecoder().decode(payload);
            if ("customer_managed".equals(chosen.path("type").asText())) {
                if (!orgId.equals(details.path("orgId").asText()) || !orgKeyFingerprint.equals(details.path("publicKeyFingerprint").asText())) {
                    throw new GeneralSecurityException("not encrypted to this organization's key");
                }
                Cipher cipher = Cipher.getInstance(RSA_OAEP);
                cipher.init(Cipher.DECRYPT_MODE, orgPrivateKey);
                key = cipher.doFinal(key);
            } else if (!"string".equals(chosen.path("type").asText())) {
                throw new IllegalArgumentException("unknown key type");
            }
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IllegalArgumentException("not an AES key");
        }
        return key;
    }

    private void updatePolicy(HttpExchange exchange, String uuid) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        StoredPolicy stored = callers == null ? null : ownedPolicy(exchange, callers, uuid);
        if (stored == null) {
            return;
        }
        JsonNode body = readJson(exchange);
        JsonNode children = body.path("children"), simplePolicy = body.path("simplePolicy");
        if (!(children.isArray() || simplePolicy.isObject()) || !(children.isArray() || children.isMissingNode())
                || !(simplePolicy.isObject() || simplePolicy.isMissingNode())) {
            throw new IllegalArgumentException("nothing to update");
        }
        if (simplePolicy.isObject()) {
            checkDate(simplePolicy);
            String state = simplePolicy.path("state").asText("active");
            if (!state.equals("active") && !state.equals("deactivated")) {
                throw new IllegalArgumentException("unknown state");
            }
        }
        if (children.isArray()) {
            stored.policy.set("children", children);
        }
        if (simplePolicy.isObject()) {
            stored.policy.with("simplePolicy").setAll((ObjectNode) simplePolicy);
        }
        sendJson(exchange, 200, stored.policy);
    }

    private void forward(HttpExchange exchange) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        JsonNode body = readJson(exchange);
        if (!body.path("uuids").isArray() || !body.path("authorizedUsers").isArray()) {
            throw new IllegalArgumentException("uuids and authorizedUsers wanted");
        }
        List<Object> answer = new ArrayList<>();
        for (JsonNode uuid : body.get("uuids")) {
            StoredPolicy stored = policies.get(uuid.asText());
            boolean allowed = false;
            for (Registration caller : callers) {
                allowed |= stored != null && (isOwner(stored, caller.userId)
                        || (denial(stored, caller.userId) == null && authorizes(stored, "forward")));
            }
            List<String> added = new ArrayList<>();
            if (allowed) {
                for (JsonNode user : body.get("authorizedUsers")) {
                    String email = user.asText("").trim().toLowerCase(Locale.ROOT);
                    if (EMAIL.matcher(email).matches() && !isOwner(stored, email) && !isRecipient(stored, email)
                            && stored.forwarded.add(email)) {
                        added.add(email);
                    }
                }
            }
            answer.add(map("addedUsers", added, "error", allowed ? null
                    : stored == null ? error("PolicyNotFound") : accessError("unauthorized").get("error")));
        }
        sendJson(exchange, 200, answer);
    }

    private void revoke(HttpExchange exchange) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        JsonNode uuids = readJson(exchange).path("uuids");
        if (!uuids.isArray()) {
            throw new IllegalArgumentException("uuids wanted");
        }
        List<String> revoked = new ArrayList<>();
        for (JsonNode uuid : uuids) {
            StoredPolicy stored = policies.get(uuid.asText());
            if (stored != null && caller(callers, stored.owner) != null) {
                stored.policy.with("simplePolicy").put("state", "deactivated");
                revoked.add(uuid.asText());
            }
        }
        if (revoked.isEmpty() && uuids.size() > 0) {
            sendJson(exchange, 403, accessError("unauthorized"));
        } else {
            sendJson(exchange, 200, map("revokedPolicies", revoked));
        }
    }

    private void contract(HttpExchange exchange, String uuid) throws IOException {
        List<Registration> callers = callersOr401(exchange);
        if (callers == null) {
            return;
        }
        StoredPolicy stored = policies.get(uuid);
        if (stored == null) {
            sendJson(exchange, 404, error("PolicyNotFound"));
            return;
        }
        Registration caller = caller(callers, stored.owner);
        boolean owner = caller != null;
        for (Iterator<Registration> it = callers.iterator(); caller == null && it.hasNext(); ) {
            Registration candidate = it.next();
            caller = isRecipient(stored, candidate.userId) ? candidate : null;
        }
        String denial = caller == null ? "unauthorized" : owner ? null : denial(stored, caller.userId);
        if (denial != null) {
            sendJson(exchange, 403, accessError(denial));
            return;
        }
        PublicKey deviceKey = parsePublicKeyPem(devicePublicKeys.getOrDefault(caller.appId, ""));
        if (deviceKey == null) {
            sendJson(exchange, 412, error("PublicKeyNotSet"));
            return;
        }
        String wrapped;
        try {
            Cipher cipher = Cipher.getInstance(RSA_OAEP);
            cipher.init(Cipher.ENCRYPT_MODE, deviceKey);
            wrapped = Base64.getEncoder().encodeToString(cipher.doFinal(stored.key));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        JsonNode policy = stored.policy, simplePolicy = policy.path("simplePolicy");
        sendJson(exchange, 200, map("policyId", uuid, "type", policy.path("type").textValue(),
                "state", simplePolicy.path("state").asText("active"), "displayName", policy.path("displayName").textValue(),
                "sentFrom", policy.path("sentFrom").textValue(), "authorizedUser", caller.userId, "isOwner", owner,
                "isManaged", false, "authorizations", authorizations(stored),
                "activeEnd", simplePolicy.path("activeEnd").textValue(),
                "keyAccess", map("type", "wrapped", "details", map(
                        "encryptionInformation", map("keyAccess", map("type", "client_pki"),
                                "encryptionMethod", map("algorithm", "rsa")),
                        "payload", map("encoding", "base64", "body", wrapped)))));
    }

    /** PUT keeps the bytes for a part of a policy it holds, GET gives them back. */
    private void serveStorage(HttpExchange exchange) throws IOException {
        Matcher path = STORAGE_PATH.matcher(exchange.getRequestURI().getPath());
        byte[] bytes = path.matches() && policies.containsKey(path.group(1)) ? storage.get(path.group(1) + "/" + path.group(2)) : null;
        if (path.matches() && policies.containsKey(path.group(1)) && "PUT".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            storage.put(path.group(1) + "/" + path.group(2), content.toByteArray());
            sendJson(exchange, 200, map("size", content.size()));
        } else if (bytes != null && "GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "application/octet-stream", bytes);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The policy, when a caller owns it; else null after answering 404 or 403. */
    private StoredPolicy ownedPolicy(HttpExchange exchange, List<Registration> callers, String uuid) throws IOException {
        StoredPolicy stored = policies.get(uuid);
        if (stored == null) {
            sendJson(exchange, 404, error("PolicyNotFound"));
        } else if (caller(callers, stored.owner) == null) {
            sendJson(exchange, 403, accessError("unauthorized"));
            return null;
        }
        return stored;
    }

    /** Why a recipient may not read the policy now (unauthorized, deactivated, expired), or null. */
    private static String denial(StoredPolicy stored, String email) {
        JsonNode simplePolicy = stored.policy.path("simplePolicy");
        String activeEnd = simplePolicy.path("activeEnd").textValue();
        return !isRecipient(stored, email) ? "unauthorized"
                : "deactivated".equals(simplePolicy.path("state").asText()) ? "deactivated"
                : activeEnd != null && OffsetDateTime.parse(activeEnd).toInstant().isBefore(Instant.now()) ? "expired"
                : null;
    }

    private static boolean isOwner(StoredPolicy stored, String email) {
        return stored.owner.equalsIgnoreCase(email);
    }

    private static boolean isRecipient(StoredPolicy stored, String email) {
        for (JsonNode user : stored.policy.path("simplePolicy").path("emailUsers")) {
            if (user.asText().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return stored.forwarded.contains(email.toLowerCase(Locale.ROOT));
    }

    /** The policy's authorizations, an empty list when it has none. */
    private static JsonNode authorizations(StoredPolicy stored) {
        JsonNode authorizations = stored.policy.path("simplePolicy").path("authorizations");
        return authorizations.isArray() ? authorizations : JsonNodeFactory.instance.arrayNode();
    }

    private static boolean authorizes(StoredPolicy stored, String authorization) {
        for (JsonNode entry : authorizations(stored)) {
            if (authorization.equals(entry.asText())) {
                return true;
            }
        }
        return false;
    }

    /** The caller whose user is the given email, or null. */
    private static Registration caller(List<Registration> callers, String email) {
        for (Registration caller : callers) {
            if (caller.userId.equalsIgnoreCase(email)) {
                return caller;
            }
        }
        return null;
    }

    /** Rejects an activeEnd that is neither null nor an ISO date-time with offset. */
    private static void checkDate(JsonNode simplePolicy) {
        JsonNode activeEnd = simplePolicy.path("activeEnd");
        try {
            if (!activeEnd.isMissingNode() && !activeEnd.isNull()) {
                OffsetDateTime.parse(activeEnd.asText());
            }
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, Object> accessError(String reason) {
        return map("error", map("name", "UnauthorizedPolicyAccessError", "reason", reason));
    }

    private Map<String, Object> bundle(Registration registration, HttpExchange exchange) {
        return map("appId", registration.appId, "userId", registration.userId,
                "platform", registration.platform, "authMethod", registration.authMethod,
                "state", registration.active ? "active" : "pending",
                "authorizedDomains", Collections.singletonList(URI.create("http://" + authority(exchange)).getHost()));
    }

    /** Puts the user on the paid plan; only a test calls this. */
    public void grantPaidPlan(String userId) {
        paidUsers.add(userId.toLowerCase(Locale.ROOT));
    }

    /**
     * The user's settings, made on first use: member of the stand-in's one organization, on an
     * expired trial (no revoking, expiring or forwarding control) unless granted the paid plan.
     */
    private Map<String, Object> settingsOf(String userId, HttpExchange exchange) {
        String baseUrl = "http://" + authority(exchange) + "/";
        boolean paid = paidUsers.contains(userId.toLowerCase(Locale.ROOT));
        Map<String, Object> kept = settings.computeIfAbsent(userId.toLowerCase(Locale.ROOT), user -> map(
                "userId", userId,
                "preferences", map("locale", "en-US"),
                "orgLanguages", Collections.singletonList("en"),
                "orgPublicKey", map("type", "rsa", "payload", orgKeyPem, "fingerprint", orgKeyFingerprint),
                "org", map("id", orgId),
                "hasSearchKey", true,
                "templateUri", baseUrl + "templates/invitation.mustache",
                "secureAppsBaseUrl", "https://" + authority(exchange)));
        kept.put("permissions", map("canCreatePolicies", true, "canRevokeOwnedPolicies", paid,
                "canExpireOwnedPolicies", paid, "canDisableForwardingOwnedPolicies", paid,
                "canSearchEncryptedEmails", true, "canIndexEncryptedEmails", true));
        return kept;
    }

    /** The request's JSON body; a missing node when it is empty. */
    private JsonNode readJson(HttpExchange exchange) throws IOException {
        JsonNode body = json.readTree(exchange.getRequestBody());
        return body != null ? body : MissingNode.getInstance();
    }

    /** The callers, or null after answering 401. */
    private List<Registration> callersOr401(HttpExchange exchange) throws IOException {
        List<Registration> callers = callers(exchange);
        if (callers == null) {
            sendJson(exchange, 401, error("InvalidCredentialComboError"));
        }
        return callers;
    }

    /** The active registrations the Authorization header names, or null unless it names only such. */
    private List<Registration> callers(HttpExchange exchange) {
        List<Registration> callers = new ArrayList<>();
        for (String[] pair : pairs(exchange)) {
            Registration registration = activeRegistration(pair);
            if (registration == null) {
                return null;
            }
            callers.add(registration);
        }
        return callers.isEmpty() ? null : callers;
    }

    /** The (appId, email) pairs of "Authorization: Pelmetia [[appId,email],...]"; none if malformed. */
    private List<String[]> pairs(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        List<String[]> pairs = new ArrayList<>();
        if (header == null || !header.startsWith("Pelmetia ")) {
            return pairs;
        }
        try {
            for (JsonNode pair : json.readTree(header.substring("Pelmetia ".length()))) {
                pairs.add(new String[] {pair.path(0).asText(""), pair.path(1).asText("")});
            }
        } catch (IOException e) {
            pairs.clear();
        }
        return pairs;
    }

    private Registration activeRegistration(String[] pair) {
        Registration registration = registrations.get(pair[0]);
        return registration != null && registration.active && registration.userId.equalsIgnoreCase(pair[1])
                ? registration : null;
    }

    private static PublicKey parsePublicKeyPem(String pem) {
        String body = pem.trim();
        if (!body.startsWith("-----BEGIN PUBLIC KEY-----") || !body.endsWith("-----END PUBLIC KEY-----")) {
            return null;
        }
        body = body.substring("-----BEGIN PUBLIC KEY-----".length(), body.length() - "-----END PUBLIC KEY-----".length());
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Delivers one message over plain SMTP to the mail server the start command runs. */
    private static void smtp(String from, String to, String message) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.getInteger("host.smtpPort", 3025)), 5000);
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            expect(in, "220");
            for (String[] step : Arrays.asList(new String[] {"HELO localhost", "250"},
                    new String[] {"MAIL FROM:<" + from + ">", "250"}, new String[] {"RCPT TO:<" + to + ">", "250"},
                    new String[] {"DATA", "354"}, new String[] {message.replace("\r\n.", "\r\n..") + "\r\n.", "250"},
                    new String[] {"QUIT", "221"})) {
                out.write(step[0] + "\r\n");
                out.flush();
                expect(in, step[1]);
            }
        }
    }

    private static void expect(BufferedReader in, String code) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("SMTP server closed the connection");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(code)) {
            throw new IOException("SMTP server answered: " + line);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** The names and values of a URL-encoded query or form; the Exchange stand-in reads its queries with it too. */
    public static Map<String, String> form(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = part.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return query;
    }

    /** Host and port the client reached this server at. */
    private static String authority(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] unhex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Map<String, Object> error(String name) {
        return map("error", map("name", name));
    }

    /** A JSON object of the given names and values; null values are left out. */
    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                map.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return map;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", json.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
