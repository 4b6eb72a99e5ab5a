package com.melletix.k9.mail.store.imap;

import java.io.IOException;
import java.net.URI;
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
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    private static final long OAUTH_TOKEN_TIMEOUT_MILLIS = 30000;

    private final ImapStoreSettings settings;
    private final StoreConfig storeConfig;
    private final TrustedSocketFactory trustedSocketFactory;
    private final ConnectivityManager connectivityManager;
    private final AuthTokenProvider oauthTokenProvider;

    public ImapStore(ImapStoreSettings settings, StoreConfig storeConfig, TrustedSocketFactory trustedSocketFactory,
            ConnectivityManager connectivityManager, AuthTokenProvider oauthTokenProvider) throws MessagingException {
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
        boolean autoDetect = true;
        String prefix = "";
        if (server instanceof ImapStoreSettings) {
            autoDetect = ((ImapStoreSettings) server).autoDetectNamespace;
            prefix = ((ImapStoreSettings) server).pathPrefix;
        } else if (server.getExtra() != null) {
            String value = server.getExtra().get(ImapStoreSettings.AUTODETECT_NAMESPACE_KEY);
            autoDetect = value == null || Boolean.parseBoolean(value);
            prefix = server.getExtra().get(ImapStoreSettings.PATH_PREFIX_KEY);
        }
        String path = (autoDetect ? "1" : "0") + "|" + (prefix != null ? prefix : "");
        return ServerUri.scheme("imap", server.connectionSecurity) + "://"
                + ServerUri.userInfo(server.authenticationType, server.username, server.password) + "@"
                + server.host + ":" + server.port + "/" + ServerUri.encode(path);
    }

    public static ImapStoreSettings decodeUri(String uri) {
        URI parsed = ServerUri.parse(uri);
        String scheme = parsed.getScheme();
        if (scheme == null || !scheme.startsWith("imap")) {
            throw new IllegalArgumentException("Not an IMAP URI");
        }
        ConnectionSecurity security = ServerUri.securityOf(scheme);
        int port = parsed.getPort();
        if (port == -1) {
            port = security == ConnectionSecurity.SSL_TLS_REQUIRED ? 993 : 143;
        }
        Object[] userInfo = ServerUri.parseUserInfo(parsed.getRawUserInfo());
        boolean autoDetect = true;
        String prefix = null;
        String rawPath = parsed.getRawPath();
        if (rawPath != null && rawPath.length() > 1) {
            String path = ServerUri.decode(rawPath.substring(1));
            int bar = path.indexOf('|');
            if (bar >= 0) {
                autoDetect = !"0".equals(path.substring(0, bar));
                prefix = path.substring(bar + 1);
            } else {
                prefix = path;
            }
            if (prefix != null && prefix.isEmpty()) {
                prefix = null;
            }
        }
        return new ImapStoreSettings(parsed.getHost(), port, security, (AuthType) userInfo[0], (String) userInfo[1],
                (String) userInfo[2], null, autoDetect, prefix);
    }

    // ---- connection

    private String protocol() {
        return settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "imaps" : "imap";
    }

    private Session createSession() {
        String protocol = protocol();
        String prefix = "mail." + protocol + ".";
        Properties props = new Properties();
        props.put(prefix + "host", settings.host);
        props.put(prefix + "port", Integer.toString(settings.port));
        props.put(prefix + "connectiontimeout", Integer.toString(CONNECT_TIMEOUT_MILLIS));
        props.put(prefix + "timeout", Integer.toString(READ_TIMEOUT_MILLIS));
        props.put(prefix + "partialfetch", "false");
        // Reading a message must not mark it read on the server.
        props.put(prefix + "peek", "true");
        if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", "true");
        }
        if (settings.connectionSecurity != ConnectionSecurity.NONE && trustedSocketFactory != null) {
            props.put(prefix + "ssl.socketFactory", trustedSocketFactory.getSslSocketFactory(settings.clientCertificateAlias));
        }
        if (settings.authenticationType == AuthType.XOAUTH2) {
            props.put(prefix + "auth.mechanisms", "XOAUTH2");
        } else if (settings.authenticationType == AuthType.PLAIN) {
            props.put(prefix + "auth.mechanisms", "PLAIN LOGIN");
        }
        if (storeConfig != null) {
            props.put(prefix + "compress.enable", Boolean.toString(storeConfig.useCompression(currentNetworkType())));
        }
        return Session.getInstance(props);
    }

    private NetworkType currentNetworkType() {
        if (connectivityManager == null) {
            return NetworkType.OTHER;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info == null ? NetworkType.OTHER : NetworkType.fromConnectivityManagerType(info.getType());
    }

    private String password() throws MessagingException {
        if (settings.authenticationType == AuthType.XOAUTH2) {
            if (oauthTokenProvider == null) {
                throw new MessagingException("No OAuth token provider");
            }
            String token = oauthTokenProvider.getToken(settings.username, OAUTH_TOKEN_TIMEOUT_MILLIS);
            if (token == null) {
                throw new com.melletix.k9.mail.AuthenticationFailedException("No OAuth token");
            }
            return token;
        }
        return settings.password;
    }

    private javax.mail.Store connect() throws MessagingException {
        try {
            javax.mail.Store store = createSession().getStore(protocol());
            store.connect(settings.host, settings.port, settings.username, password());
            return store;
        } catch (javax.mail.MessagingException e) {
            if (e instanceof javax.mail.AuthenticationFailedException && oauthTokenProvider != null
                    && settings.authenticationType == AuthType.XOAUTH2) {
                oauthTokenProvider.invalidateToken(settings.username);
            }
            throw JakartaMail.convert(e);
        }
    }

    private static void close(javax.mail.Store store) {
        try {
            store.close();
        } catch (javax.mail.MessagingException e) {
            // already closed
        }
    }

    private static void close(javax.mail.Folder folder, boolean expunge) {
        try {
            if (folder.isOpen()) {
                folder.close(expunge);
            }
        } catch (javax.mail.MessagingException e) {
            // already closed
        }
    }

    /** Logs in and out again; throws when the server or the credentials are not usable. */
    public void checkSettings() throws MessagingException {
        javax.mail.Store store = connect();
        try {
            store.getDefaultFolder();
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        } finally {
            close(store);
        }
    }

    /** The folders on the server (only subscribed ones when the account says so). */
    public List<RemoteFolderInfo> getFolders() throws MessagingException {
        javax.mail.Store store = connect();
        try {
            javax.mail.Folder root = settings.pathPrefix != null && !settings.pathPrefix.isEmpty()
                    ? store.getFolder(settings.pathPrefix) : store.getDefaultFolder();
            boolean subscribedOnly = storeConfig != null && storeConfig.isSubscribedFoldersOnly();
            javax.mail.Folder[] folders = subscribedOnly ? root.listSubscribed("*") : root.list("*");
            List<RemoteFolderInfo> result = new ArrayList<>();
            boolean hasInbox = false;
            for (javax.mail.Folder folder : folders) {
                if ((folder.getType() & javax.mail.Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
                String serverId = folder.getFullName();
                if ("INBOX".equalsIgnoreCase(serverId)) {
                    serverId = "INBOX";
                    hasInbox = true;
                }
                result.add(new RemoteFolderInfo(serverId, folder.getName()));
            }
            if (!hasInbox) {
                result.add(0, new RemoteFolderInfo("INBOX", "INBOX"));
            }
            return result;
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        } finally {
            close(store);
        }
    }

    /**
     * Reads the newest messages of a folder (at most limit): all their uids and flags, and the
     * complete content of those not in knownUids.
     */
    public RemoteFolderContent fetchFolder(String folderServerId, int limit, Collection<String> knownUids)
            throws MessagingException {
        javax.mail.Store store = connect();
        javax.mail.Folder folder = null;
        try {
            folder = store.getFolder(folderServerId);
            if (!folder.exists()) {
                throw new MessagingException("Folder " + folderServerId + " does not exist on the server");
            }
            folder.open(javax.mail.Folder.READ_ONLY);
            UIDFolder uidFolder = (UIDFolder) folder;
            int total = folder.getMessageCount();
            int start = limit > 0 ? Math.max(1, total - limit + 1) : 1;
            List<String> uids = new ArrayList<>();
            Map<String, Set<Flag>> flags = new HashMap<>();
            List<MimeMessage> newMessages = new ArrayList<>();
            if (total > 0) {
                javax.mail.Message[] messages = folder.getMessages(start, total);
                FetchProfile profile = new FetchProfile();
                profile.add(UIDFolder.FetchProfileItem.UID);
                profile.add(FetchProfile.Item.FLAGS);
                profile.add(FetchProfile.Item.ENVELOPE);
                folder.fetch(messages, profile);
                for (javax.mail.Message message : messages) {
                    String uid = Long.toString(uidFolder.getUID(message));
                    uids.add(uid);
                    flags.put(uid, JakartaMail.toFlags(message.getFlags()));
                    if (!knownUids.contains(uid)) {
                        MimeMessage converted = JakartaMail.toMimeMessage(message);
                        converted.setUid(uid);
                        newMessages.add(converted);
                    }
                }
            }
            return new RemoteFolderContent(uids, flags, newMessages, total);
        } catch (javax.mail.MessagingException | IOException e) {
            throw JakartaMail.convert(e);
        } finally {
            if (folder != null) {
                close(folder, false);
            }
            close(store);
        }
    }

    /** Sets or clears a flag on the messages with these uids. */
    public void setFlag(String folderServerId, List<String> uids, Flag flag, boolean value) throws MessagingException {
        javax.mail.Flags flags = JakartaMail.toJakartaFlags(flag);
        if (flags == null || uids.isEmpty()) {
            return;
        }
        javax.mail.Store store = connect();
        javax.mail.Folder folder = null;
        try {
            folder = store.getFolder(folderServerId);
            folder.open(javax.mail.Folder.READ_WRITE);
            javax.mail.Message[] messages = byUid((UIDFolder) folder, uids);
            if (messages.length > 0) {
                folder.setFlags(messages, flags, value);
            }
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        } finally {
            if (folder != null) {
                close(folder, false);
            }
            close(store);
        }
    }

    /** Copies the messages to another folder, and removes them from the source when moving. */
    public void copyMessages(String sourceFolderServerId, List<String> uids, String destinationFolderServerId,
            boolean move) throws MessagingException {
        if (uids.isEmpty()) {
            return;
        }
        javax.mail.Store store = connect();
        javax.mail.Folder folder = null;
        try {
            folder = store.getFolder(sourceFolderServerId);
            folder.open(javax.mail.Folder.READ_WRITE);
            javax.mail.Message[] messages = byUid((UIDFolder) folder, uids);
            javax.mail.Folder destination = store.getFolder(destinationFolderServerId);
            if (!destination.exists()) {
                destination.create(javax.mail.Folder.HOLDS_MESSAGES);
            }
            folder.copyMessages(messages, destination);
            if (move) {
                folder.setFlags(messages, new javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true);
                folder.close(true);
            }
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        } finally {
            if (folder != null) {
                close(folder, false);
            }
            close(store);
        }
    }

    /** Marks the messages deleted and expunges them. */
    public void deleteMessages(String folderServerId, List<String> uids) throws MessagingException {
        if (uids.isEmpty()) {
            return;
        }
        javax.mail.Store store = connect();
        javax.mail.Folder folder = null;
        try {
            folder = store.getFolder(folderServerId);
            folder.open(javax.mail.Folder.READ_WRITE);
            javax.mail.Message[] messages = byUid((UIDFolder) folder, uids);
            folder.setFlags(messages, new javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true);
            folder.close(true);
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        } finally {
            if (folder != null) {
                close(folder, false);
            }
            close(store);
        }
    }

    /** Stores a message in a folder on the server (creating the folder if needed). */
    public void appendMessage(String folderServerId, Message message) throws MessagingException {
        javax.mail.Store store = connect();
        try {
            javax.mail.Folder folder = store.getFolder(folderServerId);
            if (!folder.exists()) {
                folder.create(javax.mail.Folder.HOLDS_MESSAGES);
            }
            javax.mail.internet.MimeMessage jakartaMessage = JakartaMail.toJakartaMessage(createSession(), message);
            if (message.isSet(Flag.SEEN)) {
                jakartaMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);
            }
            folder.appendMessages(new javax.mail.Message[] { jakartaMessage });
        } catch (javax.mail.MessagingException | IOException e) {
            throw JakartaMail.convert(e);
        } finally {
            close(store);
        }
    }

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
