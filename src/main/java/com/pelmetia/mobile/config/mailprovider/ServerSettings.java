package com.pelmetia.mobile.config.mailprovider;

import com.melletix.k9.mail.ConnectionSecurity;

/**
 * Stores the provider server information necessary to connect.
 *
 * <p>Instances of this class will contain the information found in the incoming
 * and outgoing server entries of the providers file. The information here is
 * provider-specific and not user-specific. User-specific information is
 * resolved at runtime.</p>
 *
 * <p>Template variables such as <tt>{domain}</tt> are not resolved yet.</p>
 */
class ServerSettings {

    /** The host name of the server. */
    public final String hostname;

    /** The port the server is listening on. */
    public final int port;

    /**
     * Tells us the encryption in transit. Any of,
     * <ul>
     * <li>{@link ConnectionSecurity#NONE}</li>
     * <li>{@link ConnectionSecurity#STARTTLS_REQUIRED}</li>
     * <li>{@link ConnectionSecurity#SSL_TLS_REQUIRED}</li>
     * </ul>
     * Never <tt>null</tt>.
     */
    public final ConnectionSecurity connectionSecurity;

    /**
     * Instances from MailProviderRegistry.parseServer are never NONE, since parseServer returns
     * null for that case. hostname may still contain {domain}, which expandHostname fills in per
     * account.
     */
    public ServerSettings(String hostname, int port, ConnectionSecurity connectionSecurity) {
        this.hostname = hostname;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
    }
 }
