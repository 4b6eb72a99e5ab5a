/*
 * Immutable result of an EAS provider lookup, built only within this package by
 * EasProviderRegistry.
 */
package com.pelmetia.mobile.config.mailprovider;

public class ProviderInfo {
    /**
     * Holds the full email address passed to the lookup, not only its domain part.
     */
    public final String domain;
    /**
     * Null when the provider entry has no usable server.
     */
    public final String incomingHost;
    public final boolean googleMail;
    public final boolean requireUsername;
    public final boolean secureMessage;
    public final boolean forceProvisionCommand;

    ProviderInfo(String domain, String host, boolean googleMail, boolean requireUsername, boolean secureMessage, boolean forceProvisionCommand) {
        this.domain = domain;
        this.incomingHost = host;
        this.googleMail = googleMail;
        this.requireUsername = requireUsername;
        this.secureMessage = secureMessage;
        this.forceProvisionCommand = forceProvisionCommand;
    }
}
