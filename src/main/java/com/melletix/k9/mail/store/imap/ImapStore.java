/*
 * Lists folders, reads folders for sync, changes flags, and copies, moves, deletes and appends
 * messages on one IMAP account by driving Jakarta Mail. Each public call builds a fresh Session
 * from the settings and connects with a password or OAuth token. It runs its work through
 * withStore or withFolder and closes the connection in a finally block, so no connection or folder
 * state survives between calls. Jakarta and IO failures become core MessagingExceptions through
 * JakartaMail.convert. The static createUri and decodeUri turn settings into the account URI and
 * back.
 */
package com.melletix.k9.mail.store.imap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Session;
import javax.mail.UIDFolder;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.oauth.AuthTokenProvider;
import com.melletix.k9.mail.ssl.TrustedSocketFactory;
import com.melletix.k9.mail.store.JakartaMail;
import com.melletix.k9.mail.store.RemoteFolderContent;
import com.melletix.k9.mail.store.RemoteFolderInfo;
import com.melletix.k9.mail.store.ServerUri;
import com.melletix.k9.mail.store.StoreConfig;

/**
 * An IMAP server. The protocol work is handed to Jakarta Mail; every call opens its own
 * connection and closes it again.
 */
public class ImapStore {
    private final ImapStoreSettings settings;
    /**
     * storeConfig, connectivityManager and oauthTokenProvider may be null. The code then skips the
     * compression property, treats the network as OTHER, and fails any XOAUTH2 login.
     */
    private final StoreConfig storeConfig;
    private final TrustedSocketFactory trustedSocketFactory;
    private final ConnectivityManager connectivityManager;
    private final AuthTokenProvider oauthTokenProvider;

    public ImapStore(ImapStoreSettings settings, StoreConfig storeConfig, TrustedSocketFactory trustedSocketFactory,
            ConnectivityManager connectivityManager, AuthTokenProvider oauthTokenProvider) throws MessagingException {
        // Only the settings are required. Nothing connects here, so bad credentials surface on the
        // first call.
        if (settings == null) {
            throw new MessagingException("No IMAP settings");
        }
        this.settings = settings;
        this.storeConfig = storeConfig;
        this.trustedSocketFactory = trustedSocketFactory;
        this.connectivityManager = connectivityManager;
        this.oauthTokenProvider = oauthTokenProvider;
    }

    // ---- URI format: imap[+tls+|+ssl+]://AUTHTYPE:user:password@host:port/autoDetect|prefix

    public static String createUri(ServerSettings server) {
        // The namespace options come from the IMAP subclass fields when available, otherwise from
        // the generic extras map. Without either, auto-detect is on and the prefix is empty.
        boolean autoDetect = true;
        String prefix = "";
        if (server instanceof ImapStoreSettings) {
            autoDetect = ((ImapStoreSettings) server).autoDetectNamespace;
            prefix = ((ImapStoreSettings) server).pathPrefix;
        } else if (server.getExtra() != null) {
            String value = server.getExtra().get(ImapStoreSettings.AUTODETECT_NAMESPACE_KEY);
            // A missing value counts as true. Any text other than "true", ignoring case, counts as
            // false.
            autoDetect = value == null || Boolean.parseBoolean(value);
            prefix = server.getExtra().get(ImapStoreSettings.PATH_PREFIX_KEY);
        }
        // The path is "1|prefix" or "0|prefix". For example, auto-detect off with prefix INBOX.
        // gives "0|INBOX.", which is encoded to 0%7CINBOX. before it is appended after a slash.
        String path = (autoDetect ? "1" : "0") + "|" + (prefix != null ? prefix : "");
        return ServerUri.create("imap", server) + "/" + ServerUri.encode(path);
    }

    public static ImapStoreSettings decodeUri(String uri) {
        // 993 and 143 are the standard IMAPS and IMAP ports, used when the URI has no port.
        ServerSettings server = ServerUri.decode(uri, "imap", 993, 143);
        boolean autoDetect = true;
        String prefix = null;
        String rawPath = ServerUri.parse(uri).getRawPath();
        // With no path or a bare "/", the defaults stay: auto-detect on and no prefix.
        // substring(1) drops the leading slash before decoding.
        if (rawPath != null && rawPath.length() > 1) {
            String path = ServerUri.decode(rawPath.substring(1));
            int bar = path.indexOf('|');
            if (bar >= 0) {
                // Only a literal "0" turns auto-detect off. Without a bar, the whole path is the
                // prefix and auto-detect stays on.
                autoDetect = !"0".equals(path.substring(0, bar));
                prefix = path.substring(bar + 1);
            } else {
                prefix = path;
            }
            // An empty prefix is stored as null, so "1|" decodes to auto-detect on with no prefix,
            // and getFolders then lists from the default folder.
            if (prefix != null && prefix.isEmpty()) {
                prefix = null;
            }
        }
        // The client certificate alias is always null here, as ServerUri.decode provides none.
        return new ImapStoreSettings(server.host, server.port, server.connectionSecurity, server.authenticationType,
                server.username, server.password, null, autoDetect, prefix);
    }

    // ---- connection

    /** Work on a connected store or an opened folder. */
    private interface Action<S, T> {
        /**
         * Lets the lambdas throw Jakarta, IO and core checked exceptions. withStore converts the
         * Jakarta and IO ones; core ones reach the caller unchanged.
         */
        T run(S subject) throws javax.mail.MessagingException, IOException, MessagingException;
    }

    private String protocol() {
        // SSL/TLS uses Jakarta's "imaps" provider, which opens the socket already encrypted;
        // STARTTLS and NONE use "imap". The property prefix and getStore must both use this same
        // value.
        return settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "imaps" : "imap";
    }

    private Session createSession() {
        String prefix = "mail." + protocol() + ".";
        Properties props = JakartaMail.sessionProperties(protocol(), settings, trustedSocketFactory);
        // Message content is fetched whole rather than in chunks.
        props.put(prefix + "partialfetch", "false");
        // Reading a message must not mark it read on the server.
        props.put(prefix + "peek", "true");
        // For PLAIN, both the PLAIN and LOGIN mechanisms are allowed. Other types keep what
        // sessionProperties set, for example XOAUTH2 alone.
        if (settings.authenticationType == AuthType.PLAIN) {
            props.put(prefix + "auth.mechanisms", "PLAIN LOGIN");
        }
        if (storeConfig != null) {
            // Compression is decided per session from the network that is active now, so a network
            // change takes effect on the next call.
            props.put(prefix + "compress.enable", Boolean.toString(storeConfig.useCompression(currentNetworkType())));
        }
        // getInstance creates a new Session each time rather than sharing the default one.
        return Session.getInstance(props);
    }

    private NetworkType currentNetworkType() {
        // With no manager or no active network, the type is OTHER.
        if (connectivityManager == null) {
            return NetworkType.OTHER;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info == null ? NetworkType.OTHER : NetworkType.fromConnectivityManagerType(info.getType());
    }

    private javax.mail.Store connect() throws MessagingException {
        try {
            // The password or token is obtained before the socket opens, so an XOAUTH2 token
            // request can block for up to 30 s first. A core exception from password() is not
            // caught below and passes through as it is.
            javax.mail.Store store = createSession().getStore(protocol());
            store.connect(settings.host, settings.port, settings.username,
                    JakartaMail.password(settings, oauthTokenProvider));
            return store;
        } catch (javax.mail.MessagingException e) {
            // On a rejected XOAUTH2 login the token is invalidated before the rethrow. The current
            // call still fails and is not retried.
            if (e instanceof javax.mail.AuthenticationFailedException && oauthTokenProvider != null
                    && settings.authenticationType == AuthType.XOAUTH2) {
                oauthTokenProvider.invalidateToken(settings.username);
            }
            throw JakartaMail.convert(e);
        }
    }

    /** Connects, runs the action and closes the connection again. */
    private <T> T withStore(Action<javax.mail.Store, T> action) throws MessagingException {
        // connect() runs outside the try, so a failed connect leaves no store to close, and its
        // exception is already converted.
        javax.mail.Store store = connect();
        try {
            return action.run(store);
        } catch (javax.mail.MessagingException | IOException e) {
            throw JakartaMail.convert(e);
        } finally {
            // Close runs after success and after failure. An error while closing is swallowed, so
            // it cannot replace the action's result or its exception.
            try {
                store.close();
            } catch (javax.mail.MessagingException e) {
                // already closed
            }
        }
    }

    /** Runs the action on the folder opened in the mode; the folder is closed again without expunging. */
    private <T> T withFolder(String folderServerId, int mode, Action<javax.mail.Folder, T> action)
            throws MessagingException {
        return withStore(store -> {
            javax.mail.Folder folder = store.getFolder(folderServerId);
            // A missing folder fails with a core exception, which withStore lets through, and is
            // not created here; only appendMessage and a copy destination create folders.
            if (!folder.exists()) {
                throw new MessagingException("Folder " + folderServerId + " does not exist on the server");
            }
            folder.open(mode);
            try {
                return action.run(folder);
            } finally {
                try {
                    // close(false) does not expunge. deleteMessages and a move close with true
                    // themselves first, so isOpen is false by then and this step is skipped.
                    if (folder.isOpen()) {
                        folder.close(false);
                    }
                } catch (javax.mail.MessagingException e) {
                    // already closed
                }
            }
        });
    }

    /** Logs in and out again; throws when the server or the credentials are not usable. */
    public void checkSettings() throws MessagingException {
        // Success means connect() logged in and the default folder could be obtained; the folder
        // object itself is discarded.
        withStore(store -> store.getDefaultFolder());
    }

    /** The folders on the server (only subscribed ones when the account says so). */
    public List<RemoteFolderInfo> getFolders() throws MessagingException {
        return withStore(store -> {
            // A configured path prefix becomes the root of the listing. A null or empty prefix
            // lists from the server's default folder.
            javax.mail.Folder root = settings.pathPrefix != null && !settings.pathPrefix.isEmpty()
                    ? store.getFolder(settings.pathPrefix) : store.getDefaultFolder();
            boolean subscribedOnly = storeConfig != null && storeConfig.isSubscribedFoldersOnly();
            // The pattern "*" matches every level below the root, not only the direct children.
            javax.mail.Folder[] folders = subscribedOnly ? root.listSubscribed("*") : root.list("*");
            List<RemoteFolderInfo> result = new ArrayList<>();
            boolean hasInbox = false;
            for (javax.mail.Folder folder : folders) {
                // Entries that cannot hold messages are skipped.
                if ((folder.getType() & javax.mail.Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
                String serverId = folder.getFullName();
                // Any spelling of INBOX is normalised to "INBOX" for the id, while getName keeps
                // the server's spelling.
                if ("INBOX".equalsIgnoreCase(serverId)) {
                    serverId = "INBOX";
                    hasInbox = true;
                }
                result.add(new RemoteFolderInfo(serverId, folder.getName()));
            }
            // When the listing lacks INBOX, for example because it is not subscribed or lies
            // outside the prefix, it is added at the front, so INBOX is always present.
            if (!hasInbox) {
                result.add(0, new RemoteFolderInfo("INBOX", "INBOX"));
            }
            return result;
        });
    }

    /**
     * Reads the newest messages of a folder (at most limit): all their uids and flags, and the
     * complete content of those not in knownUids.
     */
    public RemoteFolderContent fetchFolder(String folderServerId, int limit, Collection<String> knownUids)
            throws MessagingException {
        return withFolder(folderServerId, javax.mail.Folder.READ_ONLY, folder -> {
            UIDFolder uidFolder = (UIDFolder) folder;
            int total = folder.getMessageCount();
            // Sequence numbers run from 1 to total, so the newest limit messages start at
            // total-limit+1. For example, total 500 with limit 100 gives 401..500, and total 50
            // with limit 100 clamps to 1. A limit of 0 or less takes the whole folder.
            int start = limit > 0 ? Math.max(1, total - limit + 1) : 1;
            List<String> uids = new ArrayList<>();
            Map<String, Set<Flag>> flags = new HashMap<>();
            List<MimeMessage> newMessages = new ArrayList<>();
            // An empty folder skips getMessages, whose range 1..0 would be invalid, and returns
            // empty collections with a total of 0.
            if (total > 0) {
                javax.mail.Message[] messages = folder.getMessages(start, total);
                // Uid, flags and envelope are prefetched for the whole range in one batch. The
                // content of new messages is still pulled one message at a time by toMimeMessage.
                FetchProfile profile = new FetchProfile();
                profile.add(UIDFolder.FetchProfileItem.UID);
                profile.add(FetchProfile.Item.FLAGS);
                profile.add(FetchProfile.Item.ENVELOPE);
                folder.fetch(messages, profile);
                for (javax.mail.Message message : messages) {
                    // The numeric server uid becomes the string id. knownUids must hold the same
                    // decimal form, or every message is fetched again.
                    String uid = Long.toString(uidFolder.getUID(message));
                    uids.add(uid);
                    flags.put(uid, JakartaMail.toFlags(message.getFlags()));
                    // contains is called once per message in the window; with a List argument each
                    // call is a linear scan.
                    if (!knownUids.contains(uid)) {
                        MimeMessage converted = JakartaMail.toMimeMessage(message);
                        // The uid is set after conversion because the parsed bytes carry none.
                        converted.setUid(uid);
                        newMessages.add(converted);
                    }
                }
            }
            return new RemoteFolderContent(uids, flags, newMessages, total);
        });
    }

    /** Sets or clears a flag on the messages with these uids. */
    public void setFlag(String folderServerId, List<String> uids, Flag flag, boolean value) throws MessagingException {
        // Flags with no server form, and empty uid lists, return before any connection is opened.
        javax.mail.Flags flags = JakartaMail.toJakartaFlags(flag);
        if (flags == null || uids.isEmpty()) {
            return;
        }
        withFolder(folderServerId, javax.mail.Folder.READ_WRITE, folder -> {
            // byUid drops unknown and non-numeric uids, so when none of them exist nothing is
            // sent.
            javax.mail.Message[] messages = byUid((UIDFolder) folder, uids);
            if (messages.length > 0) {
                folder.setFlags(messages, flags, value);
            }
            return null;
        });
    }

    /** Copies the messages to another folder, and removes them from the source when moving. */
    public void copyMessages(String sourceFolderServerId, List<String> uids, String destinationFolderServerId,
            boolean move) throws MessagingException {
        if (uids.isEmpty()) {
            return;
        }
        withFolder(sourceFolderServerId, javax.mail.Folder.READ_WRITE, folder -> {
            javax.mail.Message[] messages = byUid((UIDFolder) folder, uids);
            // The destination is looked up on the same connection as the source and created when
            // it is missing.
            javax.mail.Folder destination = folder.getStore().getFolder(destinationFolderServerId);
            if (!destination.exists()) {
                destination.create(javax.mail.Folder.HOLDS_MESSAGES);
            }
            folder.copyMessages(messages, destination);
            if (move) {
                // A move copies first, then flags the messages DELETED and expunges them by
                // closing with true, so if the copy throws nothing is deleted. The expunge also
                // removes any other messages in the folder that were already flagged DELETED.
                folder.setFlags(messages, new javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true);
                folder.close(true);
            }
            return null;
        });
    }

    /** Marks the messages deleted and expunges them. */
    public void deleteMessages(String folderServerId, List<String> uids) throws MessagingException {
        if (uids.isEmpty()) {
            return;
        }
        withFolder(folderServerId, javax.mail.Folder.READ_WRITE, folder -> {
            // Closing with true expunges every message flagged DELETED in the folder, not only
            // these. withFolder then finds the folder closed and skips its own close.
            folder.setFlags(byUid((UIDFolder) folder, uids), new javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true);
            folder.close(true);
            return null;
        });
    }

    /** Stores a message in a folder on the server (creating the folder if needed). */
    public void appendMessage(String folderServerId, Message message) throws MessagingException {
        withStore(store -> {
            // Unlike in withFolder, a missing target folder is created rather than reported.
            javax.mail.Folder folder = store.getFolder(folderServerId);
            if (!folder.exists()) {
                folder.create(javax.mail.Folder.HOLDS_MESSAGES);
            }
            // The Jakarta copy is built in a second, new session. Only SEEN is carried over from
            // the core message; its other flags are not sent.
            javax.mail.internet.MimeMessage jakartaMessage = JakartaMail.toJakartaMessage(createSession(), message);
            if (message.isSet(Flag.SEEN)) {
                jakartaMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);
            }
            folder.appendMessages(new javax.mail.Message[] { jakartaMessage });
            return null;
        });
    }

    /**
     * Resolves each uid with getMessageByUID and skips uids that do not parse as a long or that
     * the server no longer has. The result may be shorter than uids but never holds null.
     */
    private static javax.mail.Message[] byUid(UIDFolder folder, List<String> uids) throws javax.mail.MessagingException {
        List<javax.mail.Message> messages = new ArrayList<>();
        for (String uid : uids) {
            try {
                javax.mail.Message message = folder.getMessageByUID(Long.parseLong(uid));
                if (message != null) {
                    messages.add(message);
                }
            } catch (NumberFormatException e) {
                // a local-only uid
            }
        }
        return messages.toArray(new javax.mail.Message[0]);
    }
}
