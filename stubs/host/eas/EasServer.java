// Stand-in for an Exchange ActiveSync server, which can't be had here (what it does: the class comment).
package eas;

import com.melletix.k9.protocol.eas.adapter.Parser;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Stand-in for an Exchange ActiveSync server (protocol 12.1), which can't be had here: HTTPS on
 * 127.0.0.1 (port 443, as EasUriParser fixes it) with the key store named by the system property
 * eas.keyStore (password "changeit"; the build makes it, CN=localhost). One mailbox per user of
 * "address:password,..." (Basic auth with the address or its local part, either also after a
 * domain and a backslash), with Inbox (type 2), Drafts (3), Deleted Items (4) and Sent Items (5);
 * the Inbox takes in the user's new mail from the mail server on this machine at each of its syncs.
 * WBXML is read and written with the app's own adapter classes.
 * Everything is kept in memory and answered from it:
 * <ul>
 * <li>POST /autodiscover/autodiscover.xml: the mobilesync answer Server{Type MobileSync, Url
 * https://localhost/Microsoft-Server-ActiveSync} for the logged-in user's own address.
 * <li>OPTIONS /Microsoft-Server-ActiveSync: MS-ASProtocolVersions 12.1.
 * <li>POST ?Cmd=...&amp;DeviceId=...: 401 for bad credentials; every command but Provision needs
 * the device's current X-MS-PolicyKey (else 449). Provision hands out the user's policy with a
 * temporary key, and the final key for its acknowledgement; a pending remote wipe is ordered
 * instead, and forgets the device once confirmed. FolderSync reports Add/Update/Delete against
 * the hierarchy the device was last given (status 9 for an unknown key). Sync (key "0" first)
 * applies the client's Change (Read, Flag), Delete (to Deleted Items unless DeletesAsMoves is 0)
 * and Fetch, and with GetChanges sends Add/Change/Delete (up to WindowSize, MoreAvailable
 * beyond) against what that sync key stood for, bodies as whole MIME (cut at the asked
 * TruncationSize). MoveItems gives the item a new id in the destination (status 3). SendMail
 * delivers raw MIME to the local recipients' inboxes and, with SaveInSent=T, to Sent Items.
 * </ul>
 * The host drives it through {@link #control}: print a mailbox, order a remote wipe, make a
 * user's policy stricter. Each request is printed as one line.
 */
public class EasServer {
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    private static final String MOBILESYNC = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
    /** Elements that hold elements; all others hold text. */
    private static final Set<Integer> CONTAINERS = new HashSet<>(Arrays.asList(SYNC, SYNC_COLLECTIONS,
            SYNC_COLLECTION, SYNC_COMMANDS, SYNC_ADD, SYNC_CHANGE, SYNC_DELETE, SYNC_FETCH, SYNC_APPLICATION_DATA,
            SYNC_OPTIONS, BASE_BODY_PREFERENCE, EMAIL_FLAG, MOVE_ITEMS, MOVE, FOLDER_FOLDER_SYNC, PROVISION,
            PROVISION_POLICIES, PROVISION_POLICY, PROVISION_REMOTE_WIPE));
    private static volatile EasServer started;

    private final HttpsServer server;
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public EasServer(int port, String users) throws Exception {
        for (String user : users.split(",")) {
            String[] addressAndPassword = user.trim().split(":", 2);
            Mailbox box = new Mailbox(addressAndPassword[0].toLowerCase(Locale.ROOT),
                    addressAndPassword.length > 1 ? addressAndPassword[1] : "");
            mailboxes.put(box.address, box);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("eas.keyStore", "target/eas-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8, task -> {
            Thread thread = new Thread(task, "eas-server");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out)); // else lost in a sandbox
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        started = this;
    }

    public void stop() {
        server.stop(0);
        started = started == this ? null : started;
    }

    /**
     * A host step for the server started last, see {@link #command}. Only JDK types, so that code in
     * another class loader (the Robolectric sandbox) can call it by reflection.
     */
    public static String control(String command, String argument) {
        EasServer server = started;
        return server == null ? "== EAS: stand-in not started" : server.command(command, argument);
    }

    /**
     * "eas" describes the mailbox of the address (folders, ids, subjects, read and flag state),
     * "eas-wipe" orders a remote wipe of it for its next Provision, "eas-policy" (argument
     * "address" or "address=encryption") gives it a stricter policy under a new version, so that
     * its devices get 449 and provision again.
     */
    public synchronized String command(String command, String argument) {
        String[] addressAndOption = argument.trim().split("=", 2);
        Mailbox box = mailboxes.get(addressAndOption[0].toLowerCase(Locale.ROOT));
        if (box == null) {
            return "== EAS: no mailbox " + argument;
        } else if (command.equals("eas-wipe")) {
            box.wipePending = true;
            return "== EAS: remote wipe of " + box.address + " ordered for its next Provision";
        } else if (command.equals("eas-policy")) {
            box.changePolicy(addressAndOption.length > 1 && addressAndOption[1].trim().equals("encryption"));
            return "== EAS: policy " + box.policyVersion + " of " + box.address + ": " + box.describePolicy();
        }
        return box.describe();
    }

    public String describe(String address) {
        return command("eas", address);
    }

    public void remoteWipe(String address) {
        command("eas-wipe", address);
    }

    public void changePolicy(String address, boolean requireEncryption) {
        command("eas-policy", address + (requireEncryption ? "=encryption" : ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Mailbox box = login(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!path.equals("/autodiscover/autodiscover.xml") && !path.equals("/microsoft-server-activesync")) {
                line += respond(exchange, 404, null, null);
            } else if (box == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"localhost\"");
                line += respond(exchange, 401, null, null);
            } else if (path.startsWith("/autodiscover")) {
                line = box.address + " Autodiscover" + autodiscover(exchange, box, body);
            } else if (exchange.getRequestMethod().equals("OPTIONS")) {
                // Only version 12.1 is offered, and no MS-ASProtocolCommands header is sent. A
                // real ActiveSync server lists every version it speaks in this answer, together
                // with the commands it supports.
                exchange.getResponseHeaders().set("MS-ASProtocolVersions", "12.1");
                line = box.address + " OPTIONS" + respond(exchange, 200, null, null);
            } else {
                line = box.address + " " + activeSync(exchange, box, backend.BackendServer.form(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            line += " failed: " + e;
            respond(exchange, 500, null, null);
        } finally {
            System.out.println("EAS stand-in: " + line);
            exchange.close();
        }
    }

    /** The mailbox whose user and password the Basic credentials give. */
    private Mailbox login(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        String user = userAndPassword[0].substring(userAndPassword[0].indexOf('\\') + 1).toLowerCase(Locale.ROOT);
        for (Mailbox box : mailboxes.values()) {
            if ((box.address.equals(user) || box.address.startsWith(user + "@"))
                    && userAndPassword.length > 1 && box.password.equals(userAndPassword[1])) {
                return box;
            }
        }
        return null;
    }

    private String autodiscover(HttpExchange exchange, Mailbox box, byte[] body) throws Exception {
        org.w3c.dom.Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body));
        String address = text(request, "EMailAddress");
        String action;
        if (!MOBILESYNC.equals(text(request, "AcceptableResponseSchema"))) {
            action = "<Error><ErrorCode>600</ErrorCode><Message>Invalid Request</Message></Error>";
        } else if (!box.address.equalsIgnoreCase(address)) {
            action = "<Error><ErrorCode>500</ErrorCode><Message>The e-mail address cannot be found.</Message></Error>";
        } else {
            action = "<Settings><Server><Type>MobileSync</Type><Url>https://localhost/Microsoft-Server-ActiveSync</Url>"
                    + "<Name>https://localhost/Microsoft-Server-ActiveSync</Name></Server></Settings>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns="
                + "\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\"><Response xmlns=\""
                + MOBILESYNC + "\"><Culture>en:us</Culture><User><EMailAddress>" + box.address
                + "</EMailAddress></User><Action>" + action + "</Action></Response></Autodiscover>";
        return " for " + address + respond(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8))
                + (action.startsWith("<Error>") ? " (error)" : " (MobileSync server)");
    }

    private String activeSync(HttpExchange exchange, Mailbox box, Map<String, String> query, byte[] body) throws Exception {
        String command = query.get("Cmd");
        String deviceId = query.get("DeviceId");
        String summary = command + " (device " + deviceId + ")";
        // A request that names any protocol version other than 12.1 gets 400 here. A real server
        // accepts every version it offered in its OPTIONS answer.
        if (!exchange.getRequestMethod().equals("POST") || command == null || deviceId == null
                || !"12.1".equals(exchange.getRequestHeaders().getFirst("MS-ASProtocolVersion"))) {
            return summary + respond(exchange, 400, null, null);
        }
        StringBuilder log = new StringBuilder();
        byte[] answer;
        synchronized (this) {
            Device device = box.devices.computeIfAbsent(deviceId, id -> new Device());
            String policyKey = exchange.getRequestHeaders().getFirst("X-MS-PolicyKey");
            if (command.equals("Provision")) {
                answer = provision(box, deviceId, device, read(body), log);
            } else if (box.wipePending || device.policyKey == null || !device.policyKey.equals(policyKey)
                    || device.policyVersion != box.policyVersion) {
                return summary + " with policy key " + policyKey + respond(exchange, 449, null, null);
            } else if (command.equals("FolderSync")) {
                answer = folderSync(box, device, read(body), log);
            } else if (command.equals("Sync")) {
                answer = sync(box, device, read(body), log);
            } else if (command.equals("MoveItems")) {
                answer = moveItems(box, device, read(body), log);
            } else if (command.equals("SendMail")) {
                answer = sendMail(box, body, "T".equals(query.get("SaveInSent")), log);
            } else {
                // Ping, ItemOperations, GetItemEstimate, Search and the other commands that a real
                // 12.1 server serves all get 501 here. Only Provision, FolderSync, Sync, MoveItems
                // and SendMail are answered.
                return summary + respond(exchange, 501, null, null);
            }
        }
        return summary + log + respond(exchange, 200, answer == null ? null : "application/vnd.ms-sync.wbxml", answer);
    }

    private byte[] provision(Mailbox box, String deviceId, Device device, Node request, StringBuilder log) throws IOException {
        WbxmlSerializer s = new WbxmlSerializer().start(PROVISION);
        Node wipe = request.child(PROVISION_REMOTE_WIPE);
        Node policy = request.child(PROVISION_POLICIES) == null ? null
                : request.child(PROVISION_POLICIES).child(PROVISION_POLICY);
        if (wipe != null) {
            boolean done = box.wipePending && "1".equals(wipe.value(PROVISION_STATUS));
            box.wipePending &= !done;
            if (done) {
                box.devices.remove(deviceId);
            }
            s.data(PROVISION_STATUS, "1");
            log.append(done ? ": remote wipe confirmed, device forgotten" : ": remote wipe status without an order");
        } else if (box.wipePending) {
            s.data(PROVISION_STATUS, "1").start(PROVISION_REMOTE_WIPE).end();
            log.append(": remote wipe ordered");
        } else if (policy == null) {
            s.data(PROVISION_STATUS, "2");
            log.append(": no policy asked for (status 2)");
        } else {
            String type = policy.value(PROVISION_POLICY_TYPE);
            String key = policy.value(PROVISION_POLICY_KEY);
            s.data(PROVISION_STATUS, "1").start(PROVISION_POLICIES).start(PROVISION_POLICY)
                    .data(PROVISION_POLICY_TYPE, String.valueOf(type));
            if (!POLICY_TYPE.equals(type)) {
                s.data(PROVISION_STATUS, "3");
                log.append(": unknown policy type ").append(type);
            } else if (key == null) {
                device.temporaryKey = newKey();
                device.temporaryVersion = box.policyVersion;
                s.data(PROVISION_STATUS, "1").data(PROVISION_POLICY_KEY, device.temporaryKey);
                s.start(PROVISION_DATA).start(PROVISION_DOC)
                        .data(PROVISION_DEVICE_PASSWORD_ENABLED, "1")
                        .data(PROVISION_ALPHANUMERIC_PASSWORD_REQUIRED, box.alphanumeric ? "1" : "0")
                        .data(PROVISION_MIN_PASSWORD_LENGTH, String.valueOf(box.minPasswordLength))
                        .data(PROVISION_MAX_INACTIVITY_TIME, String.valueOf(box.maxInactivitySeconds))
                        .data(PROVISION_MAX_PASSWORD_FAILED_ATTEMPTS, String.valueOf(box.maxFailedAttempts))
                        .data(PROVISION_REQUIRE_DEVICE_ENCRYPTION, box.requireEncryption ? "1" : "0")
                        .end().end();
                log.append(": policy ").append(box.policyVersion).append(" (").append(box.describePolicy())
                        .append("), temporary key ").append(device.temporaryKey);
            } else if (key.equals(device.temporaryKey) && "1".equals(policy.value(PROVISION_STATUS))) {
                device.policyKey = newKey();
                device.policyVersion = device.temporaryVersion;
                device.temporaryKey = null;
                s.data(PROVISION_STATUS, "1").data(PROVISION_POLICY_KEY, device.policyKey);
                log.append(": acknowledged, final key ").append(device.policyKey);
            } else {
                s.data(PROVISION_STATUS, "5");
                log.append(": acknowledgement of key ").append(key).append(" refused (status 5)");
            }
            s.end().end();
        }
        return s.end().toByteArray();
    }

    private byte[] folderSync(Mailbox box, Device device, Node request, StringBuilder log) throws IOException {
        String key = request.value(FOLDER_SYNC_KEY);
        Map<String, String> known = "0".equals(key) ? new HashMap<>() : device.hierarchy.get(key);
        WbxmlSerializer s = new WbxmlSerializer().start(FOLDER_FOLDER_SYNC);
        if (known == null) {
            log.append(": unknown key ").append(key).append(" (status 9)");
            return s.data(FOLDER_STATUS, "9").end().toByteArray();
        }
        if ("0".equals(key)) {
            // A new hierarchy starts every collection over too.
            device.hierarchy.clear();
            device.collections.clear();
        }
        Map<String, String> now = new LinkedHashMap<>();
        for (Folder folder : box.folders.values()) {
            now.put(folder.id, folder.name + "/" + folder.type);
        }
        String newKey = "0".equals(key) || !now.equals(known) ? device.keep(device.hierarchy, now) : key;
        s.data(FOLDER_STATUS, "1").data(FOLDER_SYNC_KEY, newKey).start(FOLDER_CHANGES);
        int changes = 0;
        for (Folder folder : box.folders.values()) {
            if (!now.get(folder.id).equals(known.get(folder.id))) {
                // Every folder is sent with parent "0", and only the four mail folders made for
                // the mailbox exist. A real server also reports its calendar, contacts and tasks
                // folders and any nested folders under their real parents.
                s.start(known.containsKey(folder.id) ? FOLDER_UPDATE : FOLDER_ADD).data(FOLDER_SERVER_ID, folder.id)
                        .data(FOLDER_PARENT_ID, "0").data(FOLDER_DISPLAY_NAME, folder.name)
                        .data(FOLDER_TYPE, String.valueOf(folder.type)).end();
                changes++;
            }
        }
        for (String id : known.keySet()) {
            if (!now.containsKey(id)) {
                s.start(FOLDER_DELETE).data(FOLDER_SERVER_ID, id).end();
                changes++;
            }
        }
        log.append(": key ").append(key).append(" -> ").append(newKey).append(", ").append(changes).append(" changes");
        return s.end().end().toByteArray();
    }

    private byte[] sync(Mailbox box, Device device, Node request, StringBuilder log) throws IOException {
        WbxmlSerializer s = new WbxmlSerializer().start(SYNC).start(SYNC_COLLECTIONS);
        Node collections = request.child(SYNC_COLLECTIONS);
        for (Node collection : collections == null ? new ArrayList<Node>() : collections.children) {
            String key = collection.value(SYNC_SYNC_KEY);
            String id = collection.value(SYNC_COLLECTION_ID);
            Folder folder = box.folders.get(id);
            LinkedHashMap<String, Map<String, String>> states = device.collections.computeIfAbsent(id, k -> new LinkedHashMap<>());
            Map<String, String> known = states.get(key);
            s.start(SYNC_COLLECTION);
            log.append(": collection ").append(id).append(" key ").append(key);
            if (folder == null) {
                s.data(SYNC_SYNC_KEY, String.valueOf(key)).data(SYNC_COLLECTION_ID, String.valueOf(id)).data(SYNC_STATUS, "12");
                log.append(" unknown folder (status 12)");
            } else if ("0".equals(key)) {
                states.clear();
                String newKey = device.keep(states, new LinkedHashMap<>());
                s.data(SYNC_SYNC_KEY, newKey).data(SYNC_COLLECTION_ID, id).data(SYNC_STATUS, "1");
                log.append(" -> ").append(newKey);
            } else if (known == null) {
                s.data(SYNC_SYNC_KEY, "0").data(SYNC_COLLECTION_ID, id).data(SYNC_STATUS, "3");
                log.append(" unknown (status 3)");
            } else {
                if (folder.type == 2) {
                    pickUpMail(box, log);
                }
                syncCollection(box, device, folder, collection, states, key, s, log);
            }
            s.end();
        }
        return s.end().end().toByteArray();
    }

    private void syncCollection(Mailbox box, Device device, Folder folder, Node request,
            LinkedHashMap<String, Map<String, String>> states, String key, WbxmlSerializer s, StringBuilder log) throws IOException {
        Map<String, String> known = states.get(key);
        Map<String, String> view = new LinkedHashMap<>(known);
        List<String[]> responses = new ArrayList<>();
        List<String> fetches = new ArrayList<>();
        Node commands = request.child(SYNC_COMMANDS);
        for (Node command : commands == null ? new ArrayList<Node>() : commands.children) {
            String itemId = String.valueOf(command.value(SYNC_SERVER_ID));
            Item item = folder.items.get(itemId);
            Node data = command.child(SYNC_APPLICATION_DATA);
            if (command.tag == SYNC_FETCH) {
                fetches.add(itemId);
            } else if (item == null || command.tag != SYNC_CHANGE && command.tag != SYNC_DELETE) {
                responses.add(new String[] {String.valueOf(command.tag), itemId, item == null ? "8" : "6"});
            } else if (command.tag == SYNC_DELETE) {
                folder.items.remove(itemId);
                view.remove(itemId);
                String moved = !"0".equals(request.value(SYNC_DELETES_AS_MOVES)) && folder.type != 4
                        ? box.folder(4).add(item.mime, item.read, item.flagged) : null;
                log.append(", deleted ").append(itemId).append(moved == null ? "" : " (now " + moved + ")");
            } else if (data != null) {
                if (data.value(EMAIL_READ) != null) {
                    item.read = "1".equals(data.value(EMAIL_READ));
                }
                if (data.child(EMAIL_FLAG) != null) {
                    item.flagged = "2".equals(data.child(EMAIL_FLAG).value(EMAIL_FLAG_STATUS));
                }
                if (view.containsKey(itemId)) {
                    view.put(itemId, item.state());
                }
                log.append(", changed ").append(itemId).append(" to ").append(item.state());
            }
        }
        Node options = request.child(SYNC_OPTIONS);
        Node preference = options == null ? null : options.child(BASE_BODY_PREFERENCE);
        int truncation = number(preference == null ? null : preference.value(BASE_TRUNCATION_SIZE), -1);
        int window = Math.max(1, Math.min(512, number(request.value(SYNC_WINDOW_SIZE), 100)));
        List<String> changes = new ArrayList<>();
        boolean more = false;
        if (!"0".equals(request.value(SYNC_GET_CHANGES))) {
            List<String> candidates = new ArrayList<>();
            for (String itemId : view.keySet()) {
                if (!folder.items.containsKey(itemId)) {
                    candidates.add(itemId);
                }
            }
            for (Item item : folder.items.values()) {
                if (!item.state().equals(view.get(item.id))) {
                    candidates.add(item.id);
                }
            }
            more = candidates.size() > window;
            for (String itemId : candidates.subList(0, Math.min(window, candidates.size()))) {
                Item item = folder.items.get(itemId);
                changes.add((item == null ? "D" : view.containsKey(itemId) ? "C" : "A") + itemId);
                if (item == null) {
                    view.remove(itemId);
                } else {
                    view.put(itemId, item.state());
                }
            }
        }
        String newKey = view.equals(known) ? key : device.keep(states, view);
        s.data(SYNC_SYNC_KEY, newKey).data(SYNC_COLLECTION_ID, folder.id).data(SYNC_STATUS, "1");
        if (more) {
            s.start(SYNC_MORE_AVAILABLE).end();
        }
        if (!changes.isEmpty()) {
            s.start(SYNC_COMMANDS);
            for (String change : changes) {
                Item item = folder.items.get(change.substring(1));
                int tag = change.charAt(0) == 'A' ? SYNC_ADD : change.charAt(0) == 'C' ? SYNC_CHANGE : SYNC_DELETE;
                s.start(tag).data(SYNC_SERVER_ID, change.substring(1));
                if (tag != SYNC_DELETE) {
                    writeData(s, item, tag == SYNC_ADD ? truncation : -2);
                }
                s.end();
            }
            s.end();
        }
        if (!responses.isEmpty() || !fetches.isEmpty()) {
            s.start(SYNC_RESPONSES);
            for (String[] response : responses) {
                s.start(Integer.parseInt(response[0])).data(SYNC_SERVER_ID, response[1]).data(SYNC_STATUS, response[2]).end();
            }
            for (String itemId : fetches) {
                Item item = folder.items.get(itemId);
                s.start(SYNC_FETCH).data(SYNC_SERVER_ID, itemId).data(SYNC_STATUS, item == null ? "8" : "1");
                if (item != null) {
                    writeData(s, item, truncation);
                }
                s.end();
            }
            s.end();
        }
        log.append(" -> ").append(newKey).append(", sent ").append(changes).append(more ? " (more)" : "")
                .append(fetches.isEmpty() ? "" : ", fetched " + fetches)
                .append(responses.isEmpty() ? "" : ", failed " + responses.size());
    }

    /** Read state, flag and (unless truncation is -2, for a Change) the body as MIME, cut at truncation bytes if >= 0. */
    private static void writeData(WbxmlSerializer s, Item item, int truncation) throws IOException {
        s.start(SYNC_APPLICATION_DATA).data(EMAIL_READ, item.read ? "1" : "0").start(EMAIL_FLAG);
        if (item.flagged) {
            s.data(EMAIL_FLAG_STATUS, "2").data(EMAIL_FLAG_TYPE, "Follow up");
        }
        s.end();
        if (truncation != -2) {
            boolean cut = truncation >= 0 && item.mime.length > truncation;
            // The body is always given as whole MIME (type 4), whatever Type the client's
            // BodyPreference asks for. A real server answers in the asked type, such as plain text
            // (1) or HTML (2).
            s.start(BASE_BODY).data(BASE_TYPE, "4");
            if (cut) {
                s.data(BASE_TRUNCATED, "1");
            }
            s.data(BASE_DATA, new String(item.mime, 0, cut ? truncation : item.mime.length, StandardCharsets.UTF_8)).end();
        }
        s.end();
    }

    /**
     * The user's new mail, as the mail server on this machine (IMAP on 127.0.0.1, port host.imapPort,
     * default 3143) took it in since the last look, goes into the Inbox.
     */
    private static void pickUpMail(Mailbox box, StringBuilder log) {
        try {
            javax.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
            store.connect("127.0.0.1", Integer.getInteger("host.imapPort", 3143), box.address, box.password);
            try {
                javax.mail.Folder inbox = store.getFolder("INBOX");
                inbox.open(javax.mail.Folder.READ_ONLY);
                for (javax.mail.Message message : inbox.getMessages()) {
                    if (box.pickedUp.add(((javax.mail.UIDFolder) inbox).getUID(message))) {
                        java.io.ByteArrayOutputStream mime = new java.io.ByteArrayOutputStream();
                        message.writeTo(mime);
                        box.folder(2).add(mime.toByteArray(), false, false);
                        log.append(", new mail \"").append(message.getSubject()).append('"');
                    }
                }
            } finally {
                store.close();
            }
        } catch (Exception e) {
            log.append(", no new mail (").append(e.getMessage()).append(')');
        }
    }

    private byte[] moveItems(Mailbox box, Device device, Node request, StringBuilder log) throws IOException {
        WbxmlSerializer s = new WbxmlSerializer().start(MOVE_ITEMS);
        for (Node move : request.children) {
            String itemId = String.valueOf(move.value(MOVE_SRC_MSG_ID));
            Folder from = box.folders.get(move.value(MOVE_SRC_FLD_ID));
            Folder to = box.folders.get(move.value(MOVE_DST_FLD_ID));
            Item item = from == null ? null : from.items.get(itemId);
            String status = item == null ? "1" : to == null ? "2" : from == to ? "4" : "3";
            s.start(MOVE_RESPONSE).data(MOVE_SRC_MSG_ID, itemId).data(MOVE_STATUS, status);
            if (status.equals("3")) {
                from.items.remove(itemId);
                String newId = to.add(item.mime, item.read, item.flagged);
                // The device made the move itself: its sync states of both folders already know it.
                for (Map<String, String> state : device.collections.getOrDefault(from.id, new LinkedHashMap<>()).values()) {
                    state.remove(itemId);
                }
                for (Map<String, String> state : device.collections.getOrDefault(to.id, new LinkedHashMap<>()).values()) {
                    state.put(newId, item.state());
                }
                s.data(MOVE_DST_MSG_ID, newId);
                log.append(", ").append(itemId).append(" -> ").append(newId);
            } else {
                log.append(", ").append(itemId).append(" status ").append(status);
            }
            s.end();
        }
        return s.end().toByteArray();
    }

    private byte[] sendMail(Mailbox box, byte[] mime, boolean saveInSent, StringBuilder log) throws Exception {
        Address[] recipients = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime))
                .getAllRecipients();
        byte[] delivered = withoutBcc(mime);
        for (Address recipient : recipients == null ? new Address[0] : recipients) {
            String address = ((InternetAddress) recipient).getAddress().toLowerCase(Locale.ROOT);
            Mailbox to = mailboxes.get(address);
            if (to != null) {
                to.folder(2).add(delivered, false, false);
            }
            log.append(to != null ? ", delivered to " : ", not local: ").append(address);
        }
        if (saveInSent) {
            log.append(", saved as ").append(box.folder(5).add(mime, true, false));
        }
        return null;
    }

    /** The message without its Bcc header (and that header's continuation lines). */
    private static byte[] withoutBcc(byte[] mime) {
        String text = new String(mime, StandardCharsets.ISO_8859_1);
        int blank = text.indexOf("\r\n\r\n");
        int end = blank >= 0 ? blank + 2 : text.indexOf("\n\n") >= 0 ? text.indexOf("\n\n") + 1 : text.length();
        String headers = text.substring(0, end).replaceAll("(?im)^bcc:.*(\\r?\\n[ \\t].*)*(\\r?\\n|$)", "");
        return (headers + text.substring(end)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private String newKey() {
        return String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1));
    }

    private static String respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return " -> " + status;
    }

    private static String text(org.w3c.dom.Document document, String element) {
        org.w3c.dom.NodeList nodes = document.getElementsByTagName(element);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Node read(byte[] body) throws IOException {
        return new Reader(body).read();
    }

    /** One WBXML element: its tag, and its text or its elements. */
    private static final class Node {
        final int tag;
        String text = "";
        final List<Node> children = new ArrayList<>();

        Node(int tag) {
            this.tag = tag;
        }

        Node child(int childTag) {
            for (Node child : children) {
                if (child.tag == childTag) {
                    return child;
                }
            }
            return null;
        }

        String value(int childTag) {
            Node child = child(childTag);
            return child == null ? null : child.text;
        }
    }

    /** Reads a request into Nodes on top of the app's WBXML Parser. */
    private static final class Reader extends Parser {
        Reader(byte[] body) throws IOException {
            super(new ByteArrayInputStream(body));
        }

        Node read() throws IOException {
            int first = nextTag(0);
            if (first == END_DOCUMENT || first == END) {
                throw new EOFException("No WBXML element");
            }
            return element(first);
        }

        private Node element(int elementTag) throws IOException {
            Node node = new Node(elementTag);
            if (!CONTAINERS.contains(elementTag)) {
                node.text = getValue();
                return node;
            }
            for (int next; (next = nextTag(elementTag)) != END; ) {
                if (next == END_DOCUMENT) {
                    throw new EOFException("Unterminated WBXML element");
                }
                node.children.add(element(next));
            }
            return node;
        }
    }

    private static final class Mailbox {
        final String address;
        final String password;
        final Map<String, Folder> folders = new LinkedHashMap<>();
        final Map<String, Device> devices = new HashMap<>();
        /** The mail server's ids of the messages already taken into the Inbox. */
        final Set<Long> pickedUp = new HashSet<>();
        boolean wipePending;
        int policyVersion = 1;
        boolean alphanumeric;
        int minPasswordLength = 4;
        int maxInactivitySeconds = 900;
        int maxFailedAttempts = 8;
        boolean requireEncryption;

        Mailbox(String address, String password) {
            this.address = address;
            this.password = password;
            String[] names = {"Inbox", "Drafts", "Deleted Items", "Sent Items"};
            for (int i = 0; i < names.length; i++) {
                folders.put(String.valueOf(i + 1), new Folder(String.valueOf(i + 1), names[i], i + 2));
            }
        }

        Folder folder(int type) {
            for (Folder folder : folders.values()) {
                if (folder.type == type) {
                    return folder;
                }
            }
            throw new IllegalStateException("No folder of type " + type);
        }

        /** A new policy version that asks more of the device's password (and encryption if asked). */
        void changePolicy(boolean encryption) {
            policyVersion++;
            alphanumeric = true;
            minPasswordLength += 4;
            maxInactivitySeconds = Math.max(60, maxInactivitySeconds / 3);
            maxFailedAttempts = Math.max(3, maxFailedAttempts - 3);
            requireEncryption |= encryption;
        }

        String describePolicy() {
            return "password " + (alphanumeric ? "alphanumeric" : "any") + " min " + minPasswordLength
                    + ", lock after " + maxInactivitySeconds + " s, wipe after " + maxFailedAttempts + " failures"
                    + (requireEncryption ? ", encryption" : "");
        }

        String describe() {
            StringBuilder text = new StringBuilder("== EAS mailbox of " + address + " (policy " + policyVersion + ": "
                    + describePolicy() + (wipePending ? "; remote wipe pending" : "") + ")");
            for (Map.Entry<String, Device> device : devices.entrySet()) {
                text.append("\n   device ").append(device.getKey()).append(": policy key ").append(device.getValue().policyKey)
                        .append(device.getValue().policyVersion == policyVersion ? "" : " (old policy)");
            }
            for (Folder folder : folders.values()) {
                text.append("\n   ").append(folder.name).append(" (folder ").append(folder.id).append(", type ")
                        .append(folder.type).append("):");
                for (Item item : folder.items.values()) {
                    text.append("\n     ").append(item.id).append(" \"").append(item.subject).append("\" ")
                            .append(item.read ? "read" : "unread").append(item.flagged ? ", flagged" : "");
                }
            }
            return text.toString();
        }
    }

    private static final class Folder {
        final String id;
        final String name;
        final int type;
        final Map<String, Item> items = new LinkedHashMap<>();
        int lastItem;

        Folder(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        /** Adds a message under a new id, which it returns. */
        String add(byte[] mime, boolean read, boolean flagged) {
            Item item = new Item(id + ":" + ++lastItem, mime);
            item.read = read;
            item.flagged = flagged;
            items.put(item.id, item);
            return item.id;
        }
    }

    private static final class Item {
        final String id;
        final byte[] mime;
        final String subject;
        boolean read;
        boolean flagged;

        Item(String id, byte[] mime) {
            this.id = id;
            this.mime = mime;
            String subject;
            try {
                subject = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime)).getSubject();
            } catch (Exception e) {
                subject = null;
            }
            this.subject = subject == null ? "" : subject;
        }

        /** What a device is told of the item besides its body. */
        String state() {
            return (read ? "read" : "unread") + (flagged ? ", flagged" : "");
        }
    }

    /** What the server told one device: policy keys, and per sync key the hierarchy or a folder's items. */
    private static final class Device {
        String temporaryKey;
        int temporaryVersion;
        String policyKey;
        int policyVersion;
        final LinkedHashMap<String, Map<String, String>> hierarchy = new LinkedHashMap<>();
        final Map<String, LinkedHashMap<String, Map<String, String>>> collections = new HashMap<>();
        int lastSyncKey;

        /** Keeps the state under a new sync key, and the two before (for retried or parallel requests). */
        String keep(LinkedHashMap<String, Map<String, String>> states, Map<String, String> state) {
            String key = String.valueOf(++lastSyncKey);
            states.put(key, state);
            for (Iterator<String> keys = states.keySet().iterator(); states.size() > 3; ) {
                keys.next();
                keys.remove();
            }
            return key;
        }
    }
}
