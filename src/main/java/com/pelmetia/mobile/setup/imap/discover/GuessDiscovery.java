/*
 * Fills in whichever server a partial discovery result lacks by guessing host names with a
 * ServerGuesser, and keeps any server already present. Outgoing is guessed before incoming, and
 * the shared cancellation check is handed to the guesser so both guesses can stop early.
 */
package com.pelmetia.mobile.setup.imap.discover;

import com.melletix.k9.mail.ServerSettings;
import com.pelmetia.mobile.analytics.events.SetupType;

class GuessDiscovery {
    public static GuessDiscovery create(CancellationCheck cancelCheck, String username, String password) {
        ServerGuesserFactory guesserFactory = new ServerGuesserFactory();
        return new GuessDiscovery(guesserFactory, cancelCheck, username, password);
    }

    private final ServerGuesserFactory guesserFactory;
    private final CancellationCheck cancelCheck;
    private final String username;
    private final String password;

    GuessDiscovery(ServerGuesserFactory guesserFactory, CancellationCheck cancelCheck, String username, String password) {
        this.guesserFactory = guesserFactory;
        this.cancelCheck = cancelCheck;
        this.username = username;
        this.password = password;
    }

    public ImapSmtpDiscoveryResult fillMissing(ImapSmtpDiscoveryResult partialDiscoveryResult) {
        // The guesser takes the domain from the username, so a username without an @, or with
        // nothing after it, makes this method throw IllegalArgumentException.
        ServerGuesser guesser = guesserFactory.create(username, password);
        guesser.setCancelCheck(cancelCheck);

        ServerSettings incomingServer = partialDiscoveryResult != null ? partialDiscoveryResult.getImapServerSettings() : null ;
        ServerSettings outgoingServer = partialDiscoveryResult != null ? partialDiscoveryResult.getSmtpServerSettings() : null ;

        // Only servers found by guessing here count towards an automatic setup
        boolean foundOutgoing = false;
        if (outgoingServer == null) {
            outgoingServer = guesser.guessOutgoing();
            foundOutgoing = outgoingServer != null;
        }

        boolean foundIncoming = false;
        if (incomingServer == null) {
            incomingServer = guesser.guessIncoming();
            foundIncoming = incomingServer != null;
        }

        // For example, a partial result with only IMAP plus a guessed SMTP server is returned for
        // manual setup, because the IMAP settings were not tested here. The result is null when
        // neither server is known.
        if (incomingServer != null || outgoingServer != null) {
            if (foundIncoming && foundOutgoing) {
                return ImapSmtpDiscoveryResult.createForAutomaticSetup(SetupType.DISCOVERY, incomingServer, outgoingServer);
            } else {
                return ImapSmtpDiscoveryResult.createForManualSetup(SetupType.DISCOVERY, incomingServer, outgoingServer);
            }
        }

        return null;
    }
}
