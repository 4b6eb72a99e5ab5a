/*
 * Decides whether a set of IMAP or SMTP settings allows a login by building a store or transport
 * from a TransportFactory and calling its checkSettings. A successful check returns the settings
 * that were tried, and a MessagingException during the check becomes null. The real factory builds
 * mail objects with a socket factory and a connectivity manager taken from DI. A different factory
 * can be passed through the package-private constructor.
 */
package com.pelmetia.mobile.setup.imap.discover;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.ssl.TrustedSocketFactory;
import com.melletix.k9.mail.store.StoreConfig;
import com.melletix.k9.mail.store.imap.ImapStore;
import com.melletix.k9.mail.store.imap.ImapStoreSettings;
import com.melletix.k9.mail.transport.smtp.SmtpTransport;

class ConnectionTester {
    /**
     * Marks a failed attempt to login to a mail server using the specified settings.
     */
    private static final ServerSettings FAILED = null;

    public static ConnectionTester create() {
        TransportFactory transportFactory = new RealTransportFactory();
        return new ConnectionTester(transportFactory);
    }

    private final TransportFactory transportFactory;

    /**
     * @param transportFactory
     *         A {@link TransportFactory} instance that provides the SMTP transport and IMAP store
     *         instances for the specified settings.
     */
    ConnectionTester(TransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    /**
     * Tries to log into an SMTP server using the specified settings.
     *
     * @return The server settings if the login succeeded or {@code null} otherwise.
     */
    public ServerSettings testSmtp(String username, String password, String host, int port,
                                      ConnectionSecurity security) {
        // Both tests always use AuthType.PLAIN with the given username and password.
        ServerSettings serverSettings = new ServerSettings(
                "smtp", host, port, security, AuthType.PLAIN, username, password, null);

        // Creating the transport is outside the try, so a factory failure surfaces as the
        // RuntimeException from createSmtpTransport instead of becoming null.
        SmtpTransport transport = createSmtpTransport(serverSettings);

        try {
            transport.checkSettings();
        } catch (MessagingException e) {
            // Only a MessagingException from the check counts as a failed login; other exceptions
            // propagate to the caller.
            serverSettings = FAILED;
        }

        return serverSettings;
    }

    /**
     * Tries to log into an IMAP server using the specified settings.
     *
     * @return The server settings if the login succeeded or {@code null} otherwise.
     */
    public ServerSettings testImap(String username, String password, String host, int port,
                                      ConnectionSecurity security) {
        ImapStoreSettings imapStoreSettings =
                new ImapStoreSettings(
                        host, port, security, AuthType.PLAIN, username, password, null, true, null);

        // On success, the ImapStoreSettings object itself is the ServerSettings returned.
        ServerSettings serverSettings = imapStoreSettings;

        // Store creation is inside the try, but createImapStore wraps a MessagingException in a
        // RuntimeException, so a creation failure still propagates instead of returning null.
        try {
            ImapStore store = createImapStore(imapStoreSettings);
            store.checkSettings();
        } catch (MessagingException e) {
            serverSettings = FAILED;
        }

        return serverSettings;
    }

    /**
     * Turns the checked factory exception into an unchecked one, which neither test method
     * catches.
     */
    private SmtpTransport createSmtpTransport(ServerSettings serverSettings) {
        try {
            return transportFactory.createSmtpTransport(serverSettings);
        } catch (MessagingException e) {
            throw new RuntimeException("Couldn't create SmtpTransport instance", e);
        }
    }

    private ImapStore createImapStore(ImapStoreSettings serverSettings) {
        try {
            return transportFactory.createImapStore(serverSettings);
        } catch (MessagingException e) {
            throw new RuntimeException("Couldn't create ImapStore instance", e);
        }
    }

    /**
     * Only isSubscribedFoldersOnly() and useCompression(NetworkType) answer, both with false. Any
     * check that reaches another member fails with UnsupportedOperationException.
     */
    private static class StubStoreConfig implements StoreConfig {
        @Override
        public String getStoreUri() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isSubscribedFoldersOnly() {
            return false;
        }

        @Override
        public boolean useCompression(NetworkType networkType) {
            return false;
        }

        @Override
        public int getDisplayCount() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Source of the IMAP store and SMTP transport under test; both methods may fail with
     * MessagingException.
     */
    interface TransportFactory {
        ImapStore createImapStore(ImapStoreSettings serverSettings) throws MessagingException;

        SmtpTransport createSmtpTransport(ServerSettings serverSettings) throws MessagingException;
    }

    /**
     * Builds real store and transport objects. The Context comes from DI, not from the caller.
     */
    private static class RealTransportFactory implements TransportFactory {
        private final android.content.Context context;
        private final StoreConfig storeConfig;

        public RealTransportFactory() {
            this.context = com.melletix.k9.DI.get(android.content.Context.class);
            // One StubStoreConfig is shared by every store this factory creates, so a settings
            // check must not reach the members that throw.
            this.storeConfig = new StubStoreConfig();
        }

        @Override
        public ImapStore createImapStore(ImapStoreSettings serverSettings) throws MessagingException {
            // The connectivity manager and the socket factory are fetched again on each call.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TrustedSocketFactory networkInfo = com.melletix.k9.DI.get(TrustedSocketFactory.class);
            return new ImapStore(serverSettings, storeConfig, networkInfo, 
                    connectivityManager, null);
        }

        @Override
        public SmtpTransport createSmtpTransport(ServerSettings serverSettings) throws MessagingException {
            TrustedSocketFactory networkInfo = com.melletix.k9.DI.get(TrustedSocketFactory.class);
            return new SmtpTransport(serverSettings, networkInfo, null);
        }
    }
}
