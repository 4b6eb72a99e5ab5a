package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.pelmetia.k9.R;

/**
 * Stores information necessary to connect to a user's email account.
 *
 * <p>
 * Instances of this class will contain the information found in the incoming
 * and outgoing server entries of the providers file.
 * </p>
 */
public class ProviderSettings {

    /**
     * Field initializers run before the constructor body, so context is set before the folder
     * names are read.
     */
    private Context context = com.melletix.k9.DI.get(Context.class);

    /** The hostname of the IMAP server. */
    public String incomingHost;

    /** The port to connect to. */
    public int incomingPort;

    /**
     * The transport layer security setting for the connection. Any of,
     * <ul>
     * <li>{@link ConnectionSecurity#NONE}</li>
     * <li>{@link ConnectionSecurity#STARTTLS_REQUIRED}</li>
     * <li>{@link ConnectionSecurity#SSL_TLS_REQUIRED}</li>
     * </ul>
     * Never <tt>null</tt>.
     */
    public ConnectionSecurity incomingSecurity;

    /** The hostname of the SMTP server. */
    public String outgoingHost;

    /** The outgoing port of the host to connect to. */
    public int outgoingPort;

    /**
     * The transport layer security setting for the outgoing connection. Any
     * of,
     * <ul>
     * <li>{@link ConnectionSecurity#NONE}</li>
     * <li>{@link ConnectionSecurity#STARTTLS_REQUIRED}</li>
     * <li>{@link ConnectionSecurity#SSL_TLS_REQUIRED}</li>
     * </ul>
     * Never <tt>null</tt>.
     */
    public ConnectionSecurity outgoingSecurity;

    /** The name of the archive folder. */
    public String archiveFolder;

    /** The name of the drafts folder. */
    public String draftsFolder;

    /** The name of the spam folder. */
    public String spamFolder;

    /** The name of the sent folder. */
    public String sentFolder;

    /** The name of the trash folder. */
    public String trashFolder;

    /** Flag indicating Gmail-specific quirks. */
    public boolean googleMail;

    /** Flag indicating whether the user name is an email address or not. */
    public boolean requireUsername;

    /** Creates a new instance of "generic" provider settings. */
    public ProviderSettings() {
        // Default to the localized special folder names

        draftsFolder = context.getString(R.string.special_mailbox_name_drafts);
        // These localized names are only defaults. MailProviderRegistry replaces each one with the
        // provider's name when that name is non-null. Server fields stay unset until
        // MailProviderRegistry fills them.
        archiveFolder = context.getString(R.string.special_mailbox_name_archive);
        spamFolder = context.getString(R.string.special_mailbox_name_spam);
        sentFolder = context.getString(R.string.special_mailbox_name_sent);
        trashFolder = context.getString(R.string.special_mailbox_name_trash);
    }
}
