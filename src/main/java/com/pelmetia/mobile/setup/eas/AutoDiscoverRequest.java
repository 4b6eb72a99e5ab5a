/*
 * Finds an Exchange ActiveSync server for an email address as a background request. It tries
 * sources in a fixed order and stops at the first that works: the server from the app config (only
 * for the configured user), the provider registry host, autodiscovery over three domain variants,
 * and then a fixed answer by provider name. Each candidate is checked with an AccountValidator or
 * AutoDiscover using the device id from DeviceIdStore, which the stored-credentials path may
 * overwrite first. Failures come back as a not-found result instead of an exception, and
 * unexpected exceptions are sent to the crash reporter.
 */
package com.pelmetia.mobile.setup.eas;

import android.content.Context;
import android.util.Log;

import com.melletix.k9.DI;
import com.melletix.k9.backend.eas.AccountValidator;
import com.melletix.k9.helper.EmailHelper;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.AutoDiscover;
import com.melletix.k9.protocol.eas.DiscoveredServer;
import com.melletix.k9.protocol.eas.DevicePolicy;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.backends.DeviceIdStore;
import com.pelmetia.mobile.config.mailprovider.EasProviderRegistry;
import com.pelmetia.mobile.config.mailprovider.ProviderInfo;
import com.pelmetia.mobile.config2.AppConfig;
import com.pelmetia.mobile.config2.EasConfig;
import com.pelmetia.mobile.setup.imap.discover.ProviderNameResolver;

import java.util.HashSet;
import java.util.Set;

public class AutoDiscoverRequest extends SpiceRequest {
    private final DeviceIdStore deviceIdStore;
    private final String domain;
    private final DevicePolicy devicePolicy;
    private final Context context;
    private final String email;
    private final String userName;
    private final String password;
    private final EasProviderRegistry easProviderRegistry;
    private final boolean forceProvisionCommand;
    private final AppConfig appConfig;
    private final ProviderNameResolver providerNameResolver;
    private final AlphanumericValidator alphanumericValidator;
    /**
     * Redirect targets already followed in this request, shared by all domain variants, so each
     * address is followed at most once per request.
     */
    private final Set<String> redirectAddresses = new HashSet<>();

    public AutoDiscoverRequest(Context context, String email, String userName,
            String password, AppConfig appConfig) {
        super(AutoDiscoverResult.class);
        providerNameResolver = DI.get(ProviderNameResolver.class);
        this.devicePolicy = DI.get(DevicePolicy.class);
        this.context = context;
        this.email = email;
        // A null user name falls back to the whole email address, so tryDiscover can call contains
        // and substring on it.
        this.userName = (userName == null) ? email : userName;
        this.password = password;
        this.appConfig = appConfig;
        this.deviceIdStore = DeviceIdStore.create(context);
        this.alphanumericValidator = AlphanumericValidator.create();
        easProviderRegistry = EasProviderRegistry.load(context);
        domain = EmailHelper.getDomain(email);
        // Computed once from the registry entry for the email's domain, false when there is none,
        // and passed to every validator built here.
        forceProvisionCommand = findForceProvisionCommand();

        // Zero retries, so a failed discovery is reported once instead of being repeated.
        setRetryPolicy(new DefaultRetryPolicy(0, 0L, 0.0F));
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return discover();
    }

    public AutoDiscoverResult discover() {
        // Stored credentials are tried only when the address equals the configured user's email; a
        // missing user config or email never matches, because equals(null) is false.
        String defaultEmail = appConfig.getUserConfig() != null ? appConfig.getUserConfig().getEmail() : null;
        if (email.equals(defaultEmail)) {
            AutoDiscoverResult storedCredentialsResult = tryStoredCredentials();
            if (storedCredentialsResult.isFound()) {
                return storedCredentialsResult;
            }
        }

        // Only the steps inside this block are caught; any exception here is logged and turned
        // into a not-found result.
        try {
            AutoDiscoverResult providerResult = tryProviderLookup();
            if (providerResult.isFound()) {
                return providerResult;
            }

            AutoDiscoverResult domainVariantResult = tryDomainVariants(context, email, userName, password);
            if (domainVariantResult.isFound()) {
                return domainVariantResult;
            }

            // Fallback when no server answered: the provider name picks a fixed answer. The google
            // provider gets an OAuth result; office365 gets the registry's office365.com entry.
            String provider = providerNameResolver.lookupProvider(email);
            if ("google".equals(provider)) {
                return AutoDiscoverResult.createOAuth("m.google.com", email, password);
            } else if ("office365".equals(provider)) {
                // The provisioning flag comes from this registry entry, not from the field, and
                // createFoundWithProvisionFlag is used only here.
                ProviderInfo info = easProviderRegistry.findByName("office365.com", domain);
                return AutoDiscoverResult.createFoundWithProvisionFlag(info.incomingHost,
                        userName, password, info.forceProvisionCommand);
            } else {
                return AutoDiscoverResult.createNotFound();
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return AutoDiscoverResult.createNotFound();
        }
    }

    /**
     * Validates the server named in the app's EAS config and returns not found when the config or
     * server name is missing or validation throws MessagingException; other exceptions reach
     * discover's caller, because this call sits outside the try block.
     */
    private AutoDiscoverResult tryStoredCredentials() {
        EasConfig easConfig = appConfig.getEasConfig();
        if (easConfig == null) {
            return AutoDiscoverResult.createNotFound();
        }
        String serverName = easConfig.getServerName();
        if (serverName == null) {
            return AutoDiscoverResult.createNotFound();
        }
        String deviceId = easConfig.getDeviceId();
        // Only a valid configured id is saved to the store, but the validator below receives the
        // configured id as it is, whichever way the check went.
        if (alphanumericValidator.isValid(deviceId)) {
            deviceIdStore.setDeviceId(deviceId);
        }

        AccountValidator backend = new AccountValidator(context,
                devicePolicy, email, userName, password, serverName,
                deviceId, forceProvisionCommand);
        try {
            backend.validate();
            return AutoDiscoverResult.createFound(serverName, userName, password);
        } catch (MessagingException e) {
            return AutoDiscoverResult.createNotFound();
        }
    }

    /**
     * Uses the registry's incoming host for the domain; a missing entry or host returns not found
     * with no network call.
     */
    private AutoDiscoverResult tryProviderLookup() {
        String domain = EmailHelper.getDomain(email);
        ProviderInfo provider = easProviderRegistry.find(domain);
        if (provider == null || provider.incomingHost == null) {
            return AutoDiscoverResult.createNotFound();
        }

        return tryServerHost(provider.incomingHost);
    }

    /**
     * Validates one known host with the current stored device id; a MessagingException means not
     * found, and other exceptions propagate to discover.
     */
    private AutoDiscoverResult tryServerHost(String serverHost) {
        String deviceId = deviceIdStore.getDeviceId();
        AccountValidator backend = new AccountValidator(context,
                devicePolicy, email, userName, password, serverHost,
                deviceId, forceProvisionCommand);
        try {
            backend.validate();
            return AutoDiscoverResult.createFound(serverHost, userName, password);
        } catch (MessagingException e) {
            return AutoDiscoverResult.createNotFound();
        }
    }

    /**
     * Tries variant levels 0, 1 and 2 of the domain in that order and returns the first found
     * result; the parameters carry the same values as the fields.
     */
    private AutoDiscoverResult tryDomainVariants(Context context, String email,
            String userName, String password) throws MessagingException {
        String domainName = EmailHelper.getDomain(email);
        for (int i = 0; i <= 2; i++) {
            String domainVariant = AutoDiscover.getDomainVariant(domainName, i);
            AutoDiscoverResult result = tryDiscover(context, domainVariant, i,
                    userName, password, true);
            if (result.isFound()) {
                return result;
            }
        }
        return AutoDiscoverResult.createNotFound();
    }

    /**
     * Runs one AutoDiscover attempt and recurses for a redirect or a first credential rejection;
     * tryUsername allows exactly one retry with the local part of the user name.
     */
    private AutoDiscoverResult tryDiscover(Context context, String domain,
            int level, String userName, String password, boolean tryUsername)
            throws MessagingException {
        String deviceId = deviceIdStore.getDeviceId();
        AutoDiscover autoDiscover = new AutoDiscover(context, domain, level,
                userName, password, deviceId);
        int status = autoDiscover.discover();

        // This status means a redirect. Discovery reruns against the redirect address with the
        // same level and user name, once for each address, so that redirects in a cycle end.
        if (status == AutoDiscover.RESULT_REDIRECT && redirectAddresses.add(autoDiscover.getRedirectAddress())) {
            domain = autoDiscover.getRedirectAddress();
            return tryDiscover(context, domain, level, userName, password,
                    tryUsername);
        } else if (status == AutoDiscover.RESULT_BAD_CREDENTIALS) {
            if (tryUsername && userName.contains("@")) {
                int atLocation = userName.indexOf('@');
                String login = userName.substring(0, atLocation);
                Log.d("EasAutoDiscoverRequest",
                        status + " received; trying username: " + atLocation);
                return tryDiscover(context, domain, level, login, password,
                        false);
            } else {
                return AutoDiscoverResult.createNotFound();
            }
        } else if (status == AutoDiscover.RESULT_FOUND) {
            DiscoveredServer server = autoDiscover.getResult();
            // The found result uses the username and password the server returned, which may
            // differ from those sent.
            return AutoDiscoverResult.createFound(server.server, server.username, server.password);
        } else {
            return AutoDiscoverResult.createNotFound();
        }
    }

    /**
     * False when the registry has no entry for the domain.
     */
    private boolean findForceProvisionCommand() {
        ProviderInfo providerInfo = easProviderRegistry.find(domain);
        return providerInfo != null && providerInfo.forceProvisionCommand;
    }
}
