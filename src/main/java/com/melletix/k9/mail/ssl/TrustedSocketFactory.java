package com.melletix.k9.mail.ssl;

import javax.net.ssl.SSLSocketFactory;

/**
 * Supplies the TLS socket factory for server connections (trust decisions and client
 * certificates live behind it).
 */
public interface TrustedSocketFactory {
    /** The factory for a connection; clientCertificateAlias may be null. */
    SSLSocketFactory getSslSocketFactory(String clientCertificateAlias);
}
