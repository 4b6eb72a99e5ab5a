/*
 * Hands out the JVM's default SSLSocketFactory for every connection, whatever alias is asked for,
 * so trust always follows the platform's default trust settings.
 */
package com.melletix.k9.mail.ssl;

import javax.net.ssl.SSLSocketFactory;

import android.content.Context;

/**
 * The platform's default TLS socket factory: the system trust store, no client certificate.
 */
public class DefaultTrustedSocketFactory implements TrustedSocketFactory {
    private final Context context;

    public DefaultTrustedSocketFactory(Context context) {
        this.context = context;
    }

    @Override
    public SSLSocketFactory getSslSocketFactory(String clientCertificateAlias) {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
