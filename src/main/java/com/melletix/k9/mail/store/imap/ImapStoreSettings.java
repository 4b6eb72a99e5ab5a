/*
 * ServerSettings for IMAP that carry the two namespace options twice: as typed public fields that
 * ImapStore reads, and as string entries in the base class's extras map. createUri reads those
 * entries when it is given a plain ServerSettings. The protocol type is always "imap".
 */
package com.melletix.k9.mail.store.imap;

import java.util.HashMap;
import java.util.Map;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;

/**
 * IMAP server settings: the common ones plus the namespace options.
 */
public class ImapStoreSettings extends ServerSettings {
    /**
     * Keys of the extras map; createUri reads the values back under these same names.
     */
    public static final String AUTODETECT_NAMESPACE_KEY = "autoDetectNamespace";
    public static final String PATH_PREFIX_KEY = "pathPrefix";

    public final boolean autoDetectNamespace;
    public final String pathPrefix;

    public ImapStoreSettings(String host, int port, ConnectionSecurity connectionSecurity, AuthType authenticationType,
            String username, String password, String clientCertificateAlias, boolean autoDetectNamespace,
            String pathPrefix) {
        super("imap", host, port, connectionSecurity, authenticationType, username, password, clientCertificateAlias,
                extras(autoDetectNamespace, pathPrefix));
        this.autoDetectNamespace = autoDetectNamespace;
        this.pathPrefix = pathPrefix;
    }

    /**
     * Builds a new map on each call, with the auto-detect flag stored as "true" or "false" and the
     * prefix stored as it is, possibly null.
     */
    private static Map<String, String> extras(boolean autoDetectNamespace, String pathPrefix) {
        Map<String, String> extras = new HashMap<>();
        extras.put(AUTODETECT_NAMESPACE_KEY, Boolean.toString(autoDetectNamespace));
        extras.put(PATH_PREFIX_KEY, pathPrefix);
        return extras;
    }
}
