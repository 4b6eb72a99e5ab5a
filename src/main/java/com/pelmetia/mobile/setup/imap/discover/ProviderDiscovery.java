/*
 * Looks up known provider settings for the email's domain and turns them into IMAP and SMTP
 * settings with the user's credentials, without connecting to either server. It tries the registry
 * by domain first. Next it uses Gmail settings when the name resolver reports the address as
 * Google, and last it tries the registry by the domain's MX hosts. Any exception is reported to
 * the crash reporter, and the method returns null, as it does when nothing matches.
 */
package com.pelmetia.mobile.setup.imap.discover;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ServerSettings;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry;
import com.pelmetia.mobile.config.mailprovider.ProviderSettings;

import java.util.List;

class ProviderDiscovery {
    public static ProviderDiscovery create(MailProviderRegistry providerRegistry, String email,
                                           String username, String password) {
        MxLookup mxLookup = MxLookup.create();
        // The provider name resolver comes from DI, not from the caller.
        ProviderNameResolver providerNameResolver = com.melletix.k9.DI.get(ProviderNameResolver.class);
        return new ProviderDiscovery(providerRegistry, mxLookup, providerNameResolver, email, username, password);
    }

    private final MailProviderRegistry providerRegistry;
    private final MxLookup mxLookup;
    private final ProviderNameResolver providerNameResolver;
    private final String email;
    private final String domain;
    private final String username;
    private final String password;

    ProviderDiscovery(MailProviderRegistry providerRegistry, MxLookup mxLookup,
                      ProviderNameResolver providerNameResolver, String email,
                      String username, String password) {
        this.providerRegistry = providerRegistry;
        this.mxLookup = mxLookup;
        this.providerNameResolver = providerNameResolver;
        this.email = email;
        this.username = username;
        this.password = password;
        this.domain = com.melletix.k9.helper.EmailHelper.getDomain(email);
    }

    public ImapSmtpDiscoveryResult discover() {
        try {
            ProviderSettings settings = providerRegistry.find(domain);
            if (settings != null) {
                return buildResult(settings);
            }

            // Checked only when the domain itself is not in the registry, and before any MX
            // lookup.
            if (isGoogleAccount(email)) {
                // getGmailSettings receives the user's own domain, not a fixed one.
                return buildResult(providerRegistry.getGmailSettings(domain));
            }

            // An empty MX list skips the MX-based registry lookup entirely.
            List<String> mxHostnames = mxLookup.lookupMxHosts(domain);
            if (!mxHostnames.isEmpty()) {
                settings = providerRegistry.findByMx(domain, mxHostnames);
                if (settings != null) {
                    return buildResult(settings);
                }
            }
        } catch (Exception e) {
            // Catching Exception covers DNS and registry failures alike, so an exception here does
            // not stop the later discovery stages.
            CrashReporter.getInstance().logException("Error while trying to load provider settings", e);
        }

        return null;
    }

    private boolean isGoogleAccount(String email) {
        String service = providerNameResolver.lookupProvider(email);
        return "google".equals(service);
    }

    /**
     * Both servers use PLAIN authentication with the same username and password. The special
     * folder names and the Google flag come straight from the provider settings.
     */
    private ImapSmtpDiscoveryResult buildResult(ProviderSettings settings) {
        ServerSettings incomingServer = new ServerSettings(
                "imap",
                settings.incomingHost,
                settings.incomingPort,
                settings.incomingSecurity,
                AuthType.PLAIN,
                username,
                password,
                null);

        ServerSettings outgoingServer = new ServerSettings(
                "smtp",
                settings.outgoingHost,
                settings.outgoingPort,
                settings.outgoingSecurity,
                AuthType.PLAIN,
                username,
                password,
                null);

        return new ImapSmtpDiscoveryResult(incomingServer, outgoingServer,
                settings.draftsFolder, settings.archiveFolder, settings.spamFolder,
                settings.sentFolder, settings.trashFolder, settings.googleMail, true,
                SetupType.AUTOMATIC);
    }
}
