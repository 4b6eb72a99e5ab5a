package com.pelmetia.mobile.config.mailprovider;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Stores information necessary to connect to a EAS server.
 *
 * <p>Instances of this class will contain the information found in the server entry of the
 * providers file.</p>
 */
class EasProviderEntry {

    /** The name of the provider. It's globally unique. */
    public final String name;

    /** List of email domains that correspond to this provider. */
    public final List<Pattern> domainPatterns;

    /** The incoming server entry from the provider. Might be <tt>null</tt>. */
    public final ServerAddress incomingServer;

    /** The user name must contain the full email address or just the local part. */
    public final boolean requireUsername;

    /** The secure prefix needs to be preserved */
    public final boolean secureMessage;

    /** Whether the provision command has to be forced. */
    public final boolean forceProvisionCommand;

    /** Creates a new instance. */
    EasProviderEntry(String name, List<Pattern> domainPatterns, ServerAddress incomingServer,
                     boolean usernameIsLocalPart, boolean secureMessage, boolean forceProvisionCommand) {
        // domainPatterns holds only the regular-expression entries. Exact domains are kept in the
        // registry's lookup map, not here.
        this.name = name;
        this.domainPatterns = domainPatterns;
        this.incomingServer = incomingServer;
        // Holds the require-username flag from the providers file, which is false when absent.
        this.requireUsername = usernameIsLocalPart;
        this.secureMessage = secureMessage;
        this.forceProvisionCommand = forceProvisionCommand;
    }
}
