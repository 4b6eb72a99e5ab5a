/*
 * Holder of one server's connection settings: public final fields plus a private copy of protocol
 * extras. Equality covers every field, including the password and the extras, so two settings
 * differ as soon as any credential or extra changes. hashCode hashes the same fields, so equal
 * settings hash alike.
 */
package com.melletix.k9.mail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection settings of one incoming or outgoing server.
 */
public class ServerSettings {
    /** "imap", "smtp", "eas", ... */
    public final String type;
    public final String host;
    /** -1 when not set. */
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;
    private final Map<String, String> extras;

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
            AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this(type, host, port, connectionSecurity, authenticationType, username, password,
                clientCertificateAlias, null);
    }

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
            AuthType authenticationType, String username, String password, String clientCertificateAlias,
            Map<String, String> extras) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
        // The map is copied, so later changes to the caller's map do not reach these settings; a
        // null map stays null.
        this.extras = extras != null ? new HashMap<>(extras) : null;
    }

    /** Protocol-specific values (e.g. IMAP path prefix); null when there are none. */
    public Map<String, String> getExtra() {
        // Read-only view of the copy, so callers cannot change the settings through it.
        return extras != null ? Collections.unmodifiableMap(extras) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerSettings)) {
            return false;
        }
        ServerSettings other = (ServerSettings) obj;
        // A null extras map is not equal to an empty one, because eq matches null only with null.
        return eq(type, other.type) && eq(host, other.host) && port == other.port
                && connectionSecurity == other.connectionSecurity
                && authenticationType == other.authenticationType && eq(username, other.username)
                && eq(password, other.password) && eq(clientCertificateAlias, other.clientCertificateAlias)
                && eq(extras, other.extras);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over all nine fields, with port boxed; null fields hash as 0.
        return java.util.Arrays.hashCode(new Object[] { type, host, port, connectionSecurity,
                authenticationType, username, password, clientCertificateAlias, extras });
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
