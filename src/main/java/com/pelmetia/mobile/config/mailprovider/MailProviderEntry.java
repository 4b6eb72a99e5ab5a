/*
 * Immutable record of one entry in the providers file, built only inside its package because the
 * class and constructor are package-private. The fields are public final and assigned exactly as
 * given, with no copying and no null checks. The pattern list is therefore the caller's own list,
 * and later changes to it show through here.
 */
package com.pelmetia.mobile.config.mailprovider;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Stores information necessary to connect to an IMAP/SMTP provider.
 *
 * <p>Instances of this class will contain the information found in one entry of the providers
 * file.</p>
 */
class MailProviderEntry {

    /** The name of the provider. It's globally unique. */
    public final String name;

    /** The regular-expression domain entries of the provider; exact domains live in the registry. */
    public final List<Pattern> domainPatterns;

    /** The incoming (IMAP) server entry. */
    public final ServerSettings incomingServer;

    /** The outgoing (SMTP) server entry. */
    public final ServerSettings outgoingServer;

    /** The special folder names of the provider. */
    public final MailboxNames mailboxes;

    /** Whether the user has to enter a user name besides the email address. */
    public final boolean requireUsername;

    MailProviderEntry(String name, List<Pattern> domainPatterns, ServerSettings incomingServer,
                      ServerSettings outgoingServer, MailboxNames mailboxes, boolean requireUsername) {
        this.name = name;
        this.domainPatterns = domainPatterns;
        this.incomingServer = incomingServer;
        this.outgoingServer = outgoingServer;
        this.mailboxes = mailboxes;
        this.requireUsername = requireUsername;
    }
}
