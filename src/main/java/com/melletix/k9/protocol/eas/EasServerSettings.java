/*
 * Holds the connection data that EasOperation turns into the request URL and Basic credentials;
 * flags is a bit set tested with FLAG_SSL.
 */
package com.melletix.k9.protocol.eas;

/**
 * Where and as whom an EAS account connects.
 */
public class EasServerSettings {
    /** Connect with TLS (https). */
    public static final int FLAG_SSL = 1;

    public String username;
    public String password;
    /** Host name of the server, optionally with ":port". */
    public String serverUrl;
    public int flags;
}
