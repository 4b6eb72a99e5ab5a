/*
 * Builds and parses the account URI string that the stores share. create writes the connection
 * security into a scheme suffix and AUTHTYPE, user and password into the userinfo. decode reverses
 * this and fills in defaults for the port and the auth type. User and password are
 * percent-encoded, so a colon or @ inside them cannot break the userinfo split. Stores add and
 * read their own path on top.
 */
package com.melletix.k9.mail.store;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;

/**
 * Shared parts of the server URI format "&lt;type&gt;[+tls+|+ssl+]://&lt;userinfo&gt;@host:port/path".
 */
public final class ServerUri {
    private ServerUri() {
    }

    /**
     * NONE and any other value yield the bare type, which securityOf reads back as NONE.
     */
    private static String scheme(String type, ConnectionSecurity security) {
        switch (security) {
            case SSL_TLS_REQUIRED:
                return type + "+ssl+";
            case STARTTLS_REQUIRED:
                return type + "+tls+";
            case NONE:
            default:
                return type;
        }
    }

    private static ConnectionSecurity securityOf(String scheme) {
        // Both forms are accepted, so imap+ssl+ and imap+ssl both read as SSL/TLS; a plain imap
        // means no security.
        if (scheme.endsWith("+ssl+") || scheme.endsWith("+ssl")) {
            return ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (scheme.endsWith("+tls+") || scheme.endsWith("+tls")) {
            return ConnectionSecurity.STARTTLS_REQUIRED;
        }
        return ConnectionSecurity.NONE;
    }

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder turns a space into '+', and a literal plus is already %2B, so this
            // replace touches only spaces. For example, "a b+c" becomes "a+b%2Bc" and then
            // "a%20b%2Bc". A null value becomes "", which decode returns as "" rather than null.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not reached.
            throw new AssertionError(e);
        }
    }

    /**
     * Null passes through as null. URLDecoder turns both '+' and %20 back into a space.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static URI parse(String uri) {
        try {
            // Turns the checked URISyntaxException into an IllegalArgumentException, so callers
            // need no throws clause.
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server URI", e);
        }
    }

    /** "type[+tls+|+ssl+]://AUTHTYPE:user:password@host:port" of the settings. */
    public static String create(String type, ServerSettings server) {
        // A null auth type is written as PLAIN, the same default that decode uses. For example,
        // type imap with STARTTLS, user "a b" and a null password gives
        // imap+tls+://PLAIN:a%20b:@host:143.
        AuthType authType = server.authenticationType != null ? server.authenticationType : AuthType.PLAIN;
        return scheme(type, server.connectionSecurity) + "://" + authType.name() + ":" + encode(server.username) + ":"
                + encode(server.password) + "@" + server.host + ":" + server.port;
    }

    /**
     * The settings in a URI of the type; without a port, sslPort with SSL/TLS and plainPort
     * otherwise. The userinfo is "AUTHTYPE:user:password" (the auth type and password may be missing).
     */
    public static ServerSettings decode(String uri, String type, int sslPort, int plainPort) {
        URI parsed = parse(uri);
        String scheme = parsed.getScheme();
        // This is only a prefix match, so the scheme "imap+ssl+" passes for type imap.
        if (scheme == null || !scheme.startsWith(type)) {
            throw new IllegalArgumentException("Not an " + type.toUpperCase(Locale.US) + " URI");
        }
        ConnectionSecurity security = securityOf(scheme);
        int port = parsed.getPort();
        // getPort() gives -1 when the URI has no port. For example, imap+ssl+://h with sslPort 993
        // yields port 993.
        if (port == -1) {
            port = security == ConnectionSecurity.SSL_TLS_REQUIRED ? sslPort : plainPort;
        }
        AuthType authType = AuthType.PLAIN;
        String username = null;
        String password = null;
        String rawUserInfo = parsed.getRawUserInfo();
        if (rawUserInfo != null) {
            // The raw userinfo is split before it is decoded, so an encoded %3A stays inside its
            // part. Limit -1 keeps trailing empty parts, so "PLAIN:user:" gives three parts with
            // an empty password, not two.
            String[] parts = rawUserInfo.split(":", -1);
            int index = 0;
            // Exactly three parts are read as AUTHTYPE:user:password, and an unknown type name
            // falls back to PLAIN. Two parts are user:password and one part is the user alone.
            // With four or more parts, the first two are taken as user and password.
            if (parts.length == 3) {
                try {
                    authType = AuthType.valueOf(parts[0]);
                } catch (IllegalArgumentException e) {
                    authType = AuthType.PLAIN;
                }
                index = 1;
            }
            username = decode(parts[index]);
            if (parts.length > index + 1) {
                password = decode(parts[index + 1]);
            }
        }
        // The client certificate alias is not in the URI, so it always comes back null.
        return new ServerSettings(type, parsed.getHost(), port, security, authType, username, password, null);
    }
}
