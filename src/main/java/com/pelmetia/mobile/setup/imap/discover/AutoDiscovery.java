/*
 * Runs the discovery strategies in a fixed order and returns the first usable result: app
 * configuration, DNS SRV records, the provider registry, and finally guessing common host names. A
 * DNS result that allows login is used at once. A partial DNS result is kept, and later either
 * returned when it names both servers or handed to the guesser to fill the gaps. The shared
 * CancellationCheck is consulted between stages, and a cancelled run returns null.
 */
package com.pelmetia.mobile.setup.imap.discover;

import android.content.Context;

import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry;
import com.pelmetia.mobile.config2.AppConfig;

class AutoDiscovery {
    /**
     * Creates the real connection tester and loads the provider registry from the given context.
     */
    static AutoDiscovery create(Context context, CancellationCheck cancelCheck, String email,
                                String username, String password, AppConfig appConfigLookup) {
        ConnectionTester connectionTester = ConnectionTester.create();
        MailProviderRegistry providerRegistry = MailProviderRegistry.load(context);
        return new AutoDiscovery(connectionTester, providerRegistry, cancelCheck, email, username, password, appConfigLookup);
    }

    private final ConnectionTester connectionTester;
    private final MailProviderRegistry providerRegistry;
    private final CancellationCheck cancelCheck;
    private final String email;
    private final String domain;
    private final String username;
    private final String password;
    private final AppConfig appConfigLookup;

    protected AutoDiscovery(ConnectionTester connectionTester, MailProviderRegistry providerRegistry, CancellationCheck cancelCheck,
                            String email, String username, String password,  AppConfig appConfigLookup) {
        this.connectionTester = connectionTester;
        this.providerRegistry = providerRegistry;
        this.cancelCheck = cancelCheck;
        this.email = email;
        this.username = username;
        this.password = password;
        this.appConfigLookup = appConfigLookup;
        this.domain = com.melletix.k9.helper.EmailHelper.getDomain(email);
    }

    public ImapSmtpDiscoveryResult discover() {
        // The app configuration stage runs before any cancellation check, so it completes even on
        // a request that is already cancelled.
        ImapSmtpDiscoveryResult discoveryResult = createAppConfigLookup().buildConfig();
        if (discoveryResult != null) {
            return discoveryResult;
        }

        if (cancelCheck.isCancelled()) {
            return null;
        }

        // A DNS result that is not suitable for automatic setup is kept in discoveryResult for the
        // later steps instead of being discarded.
        discoveryResult = createDnsSrvLookup().discover();
        if (discoveryResult != null && discoveryResult.isSuitableForAutomaticSetup()) {
            return discoveryResult;
        }

        if (cancelCheck.isCancelled()) {
            return null;
        }

        // The provider registry takes precedence over an untested DNS result.
        ImapSmtpDiscoveryResult providerResult = createProviderDiscovery().discover();
        if (providerResult != null) {
            return providerResult;
        }

        // For example, DNS records that name both an IMAP and an SMTP host which refused the login
        // give a complete manual-setup result, and that result is returned without guessing.
        if (isComplete(discoveryResult)) {
            return discoveryResult;
        }

        if (cancelCheck.isCancelled()) {
            return null;
        }

        // discoveryResult may be null here, in which case the guesser tries both servers.
        return createGuessDiscovery().fillMissing(discoveryResult);
    }

    private boolean isComplete(ImapSmtpDiscoveryResult partialResult) {
        return partialResult != null && partialResult.getHasImapServerSettings() && partialResult.getHasSmtpServerSettings();
    }

    /**
     * Each create method builds a fresh helper from the shared fields.
     */
    AppConfigLookup createAppConfigLookup() {
        return AppConfigLookup.create(connectionTester, email, username, password, appConfigLookup);
    }

    DnsSrvLookup createDnsSrvLookup() {
        return DnsSrvLookup.create(connectionTester, cancelCheck, username, password, domain);
    }

    ProviderDiscovery createProviderDiscovery() {
        return ProviderDiscovery.create(providerRegistry, email, username, password);
    }

    GuessDiscovery createGuessDiscovery() {
        return GuessDiscovery.create(cancelCheck, username, password);
    }
}
