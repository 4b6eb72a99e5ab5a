/*
 * Finds mail servers from DNS SRV records for the email domain and tests them with the user's
 * credentials. Submission records are tried first with STARTTLS, then IMAP records with STARTTLS,
 * and IMAPS records with implicit TLS only if none of those logs in. When both servers log in, the
 * result allows automatic setup. Otherwise the first advertised record of each missing kind is
 * used untested, and the result is marked for manual setup. Cancellation is checked before each
 * connection attempt and between the record groups, and returns null.
 */
package com.pelmetia.mobile.setup.imap.discover;

import static com.melletix.k9.mail.ConnectionSecurity.SSL_TLS_REQUIRED;
import static com.melletix.k9.mail.ConnectionSecurity.STARTTLS_REQUIRED;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.pelmetia.mobile.analytics.events.SetupType;

import java.util.Collections;
import java.util.List;

class DnsSrvLookup {
    public static DnsSrvLookup create(ConnectionTester connectionTester, CancellationCheck cancelCheck,
                                      String username, String password, String domain) {
        SrvDiscovery dnsResolver = SrvDiscovery.create();
        return new DnsSrvLookup(dnsResolver, connectionTester, cancelCheck, username, password, domain);
    }

    private final SrvDiscovery dnsResolver;
    private final ConnectionTester connectionTester;
    private final CancellationCheck cancelCheck;
    private final String username;
    private final String password;
    private final String domain;

    DnsSrvLookup(SrvDiscovery dnsResolver, ConnectionTester connectionTester, CancellationCheck cancelCheck,
                 String username, String password, String domain) {
        this.dnsResolver = dnsResolver;
        this.connectionTester = connectionTester;
        this.cancelCheck = cancelCheck;
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public ImapSmtpDiscoveryResult discover() {
        ServerSettings smtpServer = null;
        ServerSettings imapServer = null;

        // The order of records in each list decides which host is tried first and, on failure,
        // which one becomes the fallback.
        List<EmailSrvRecord> submissionServers = dnsResolver.findSubmissionServers(domain);
        smtpServer = testSmtpRecords(submissionServers);

        if (cancelCheck.isCancelled()) {
            return null;
        }

        List<EmailSrvRecord> imapServers = dnsResolver.findImapServers(domain);
        imapServer = testImapRecords(imapServers, STARTTLS_REQUIRED);

        if (cancelCheck.isCancelled()) {
            return null;
        }

        List<EmailSrvRecord> imapsServers;
        // IMAPS records are only queried when no STARTTLS IMAP record allowed a login; otherwise
        // that list stays empty.
        if (imapServer == null) {
            imapsServers = dnsResolver.findImapsServers(domain);
            imapServer = testImapRecords(imapsServers, SSL_TLS_REQUIRED);
        } else {
            imapsServers = Collections.emptyList();
        }

        /*
         * From here on we don't connect to the server anymore but just build the result.
         */

        if (smtpServer == null || imapServer == null) {
            // Only a server that failed gets an untested fallback, and a server that logged in is
            // kept as it is. For example, a working submission host with no IMAP login gives the
            // tested SMTP settings plus the first IMAP record, marked for manual setup.
            if (imapServer == null) {
                imapServer = pickFallback(imapServers, imapsServers);
            }

            if (smtpServer == null) {
                smtpServer = buildSmtpSettings(submissionServers);
            }

            // With no records of either kind nothing is built, and the method falls through to
            // null.
            if (imapServer != null || smtpServer != null) {
                return ImapSmtpDiscoveryResult.createForManualSetup(SetupType.DNS_SRV_LOOKUP, imapServer, smtpServer);
            }
        } else {
            // We found IMAP and SMTP servers that allow login using the supplied credentials
            return ImapSmtpDiscoveryResult.createForAutomaticSetup(SetupType.DNS_SRV_LOOKUP, imapServer, smtpServer);
        }

        return null;
    }

    private ServerSettings testSmtpRecords(List<EmailSrvRecord> smtpServers) {
        for (EmailSrvRecord smtpServer : smtpServers) {
            if (cancelCheck.isCancelled()) {
                return null;
            }

            // Records that point outside the domain are never logged into, so the credentials go
            // only to hosts under that domain. The fallback below still takes the first record
            // without this check.
            if (!matchesDomain(domain, smtpServer.getHost())) {
                continue;
            }

            // Submission records are always tried with STARTTLS, whatever port they name.
            ServerSettings serverSettings = connectionTester.testSmtp(username, password, smtpServer.getHost(),
                    smtpServer.getPort(), STARTTLS_REQUIRED);
            if (serverSettings != null) {
                return serverSettings;
            }
        }

        return null;
    }

    private ServerSettings testImapRecords(List<EmailSrvRecord> imapServers, ConnectionSecurity connectionSecurity) {
        for (EmailSrvRecord imapServer : imapServers) {
            if (cancelCheck.isCancelled()) {
                return null;
            }

            if (!matchesDomain(domain, imapServer.getHost())) {
                continue;
            }

            ServerSettings serverSettings = connectionTester.testImap(username, password, imapServer.getHost(),
                    imapServer.getPort(), connectionSecurity);
            if (serverSettings != null) {
                return serverSettings;
            }
        }

        return null;
    }

    /**
     * Returns whether {@code other} is {@code domain} itself or one of its subdomains.
     */
    private boolean matchesDomain(String domain, String other) {
        // For the domain example.com, both example.com and imap.example.com match, but
        // mailexample.com does not, because the dot is required.
        return other.equals(domain) || other.endsWith("." + domain);
    }

    /**
     * Prefers the first STARTTLS IMAP record and uses IMAPS only when that list is empty. Returns
     * null when both lists are empty.
     */
    private ServerSettings pickFallback(List<EmailSrvRecord> imapServers, List<EmailSrvRecord> imapsServers) {
        ServerSettings fallbackImapServer = null;

        if (!imapServers.isEmpty()) {
            fallbackImapServer = buildImapSettings(imapServers, STARTTLS_REQUIRED);
        } else if (!imapsServers.isEmpty()) {
            fallbackImapServer = buildImapSettings(imapsServers, SSL_TLS_REQUIRED);
        }
        return fallbackImapServer;
    }

    private ServerSettings buildImapSettings(List<EmailSrvRecord> imapServers, ConnectionSecurity connectionSecurity) {
        // The caller guarantees a non-empty list. The chosen record is not connection-tested.
        EmailSrvRecord imapServer = imapServers.get(0);
        return new ServerSettings("imap", imapServer.getHost(), imapServer.getPort(), connectionSecurity,
                AuthType.PLAIN, username, password, null);
    }

    /**
     * Returns null for an empty list; otherwise returns untested STARTTLS settings from the first
     * submission record.
     */
    private ServerSettings buildSmtpSettings(List<EmailSrvRecord> submissionServers) {
        ServerSettings fallbackSmtpServer = null;
        if (!submissionServers.isEmpty()) {
            EmailSrvRecord smtpServer = submissionServers.get(0);
            fallbackSmtpServer = new ServerSettings("smtp", smtpServer.getHost(), smtpServer.getPort(),
                    STARTTLS_REQUIRED, AuthType.PLAIN, username, password, null);
        }
        return fallbackSmtpServer;
    }
}
