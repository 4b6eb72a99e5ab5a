package com.melletix.k9.mail.store;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;

/**
 * Shared parts of the server URI format "&lt;type&gt;[+tls+|+ssl+]://&lt;userinfo&gt;@host:port/path".
 */
public final class ServerUri {
    private ServerUri() {
    }

    public static String scheme(String type, ConnectionSecurity security) {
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

    public static ConnectionSecurity securityOf(String scheme) {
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
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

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
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server URI", e);
        }
    }

    /** userinfo "AUTHTYPE:user:password" (password may be missing). */
    public static String userInfo(AuthType authType, String username, String password) {
        return (authType != null ? authType.name() : AuthType.PLAIN.name()) + ":" + encode(username) + ":" + encode(password);
    }

    /** [authType, username, password] of a userinfo. */
    public static Object[] parseUserInfo(String rawUserInfo) {
        AuthType authType = AuthType.PLAIN;
        String username = null;
        String password = null;
        if (rawUserInfo != null) {
            String[] parts = rawUserInfo.split(":", -1);
            int index = 0;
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
        return new Object[] { authType, username, password };
    }
}
