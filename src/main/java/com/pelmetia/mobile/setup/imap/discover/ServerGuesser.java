/*
 * Guesses mail server host names by putting common prefixes in front of the username's domain and
 * trying each with a fixed list of ports until a login succeeds. Each port implies its connection
 * security, and every attempt goes through the ConnectionTester. Cancellation is checked before
 * each attempt; until setCancelCheck is called, the guesser never cancels.
 */
package com.pelmetia.mobile.setup.imap.discover;

import static com.melletix.k9.mail.ConnectionSecurity.SSL_TLS_REQUIRED;
import static com.melletix.k9.mail.ConnectionSecurity.STARTTLS_REQUIRED;

import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;

class ServerGuesser {
    public static ServerGuesser create(String username, String password) {
        ConnectionTester connectionTester = ConnectionTester.create();
        ServerGuesser serverGuesser = new ServerGuesser(username, password, connectionTester);
        return serverGuesser;
    }

    /**
     * Prefixes are the outer loop and ports the inner one. Outgoing therefore tries
     * smtp.example.com on 587, 465 and 25 before mail.example.com, for up to 12 attempts; incoming
     * makes up to 8.
     */
    private static final String[] outgoingPrefixes = new String[] { "smtp", "mail", "exchange", "webmail" };
    private static final int[] outgoingPorts = new int[] { 587, 465, 25 };
    private static final String[] incomingPrefixes = new String[] { "imap", "mail", "exchange", "webmail" };
    private static final int[] incomingPorts = new int[] { 993, 143 };

    private final String username;
    private final String password;
    private final String domain;
    private final ConnectionTester connectionTester;
    private CancellationCheck cancelCheck = new NeverCancelled();

    ServerGuesser(String username, String password, ConnectionTester connectionTester) {
        this.username = username;
        this.password = password;
        this.connectionTester = connectionTester;
        this.domain = extractDomain(username);
    }

    private String extractDomain(String email) {
        int atPos = email.lastIndexOf('@');
        int domainPos = atPos + 1;
        if (atPos == -1 || domainPos == email.length()) {
            throw new IllegalArgumentException("Not a valid email address: " + email);
        }
        return email.substring(domainPos);
    }

    public ServerSettings guessOutgoing() {
        ServerSettings smtpServer = guessServer(outgoingPrefixes, outgoingPorts, true);
        return smtpServer;
    }

    public ServerSettings guessIncoming() {
        ServerSettings imapServer = guessServer(incomingPrefixes, incomingPorts, false);
        return imapServer;
    }

    private ServerSettings guessServer(String[] prefixes, int[] ports, boolean isOutgoing) {
        for (String prefix : prefixes) {
            String host = prefixedHost(prefix);
            for (int port : ports) {
                // Every port in the two port arrays has a mapping in securityForPort, so this call
                // does not throw for them.
                ConnectionSecurity security = securityForPort(port);

                if (cancelCheck.isCancelled()) {
                    return null;
                }

                ServerSettings serverSettings;
                if (isOutgoing) {
                    serverSettings = connectionTester.testSmtp(username, password, host, port, security);
                } else {
                    serverSettings = connectionTester.testImap(username, password, host, port, security);
                }

                if (serverSettings != null) {
                    return serverSettings;
                }
            }
        }

        return null;
    }

    private String prefixedHost(String hostPrefix) {
        return hostPrefix + "." + domain;
    }

    /**
     * Ports 587, 25 and 143 use STARTTLS, and 465 and 993 use implicit TLS. Any other port is
     * rejected.
     */
    private ConnectionSecurity securityForPort(int port) {
        switch (port) {
            case 25:
            case 143:
            case 587:
                return STARTTLS_REQUIRED;
            case 465:
            case 993:
                return SSL_TLS_REQUIRED;
            default:
                throw new IllegalArgumentException("Unknown port: " + port);
        }
    }

    public void setCancelCheck(CancellationCheck cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    /**
     * The default check, used until setCancelCheck replaces it.
     */
    private static class NeverCancelled implements CancellationCheck {
        @Override
        public boolean isCancelled() {
            return false;
        }
    }
}
