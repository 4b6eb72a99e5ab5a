/*
 * Keeps one OAuth sign-in (user name and token) and a per-account flag in a private
 * SharedPreferences file, and builds the incoming and outgoing server URIs for that sign-in.
 * setToken has to run before getStoreUri or getTransportUri, because both read the stored user
 * name and pass null when none is stored. Hosts, ports and security come from
 * MailProviderRegistry.getGmailSettings for that user name, and the authentication type is always
 * XOAUTH2. The per-account flags are separate from the token: setAccountUuid,
 * hasLockedServerSettings and removeAccountUuid only set, read and delete one boolean per account
 * UUID.
 */
package com.pelmetia.mobile.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.imap.ImapStore;
import com.melletix.k9.mail.store.imap.ImapStoreSettings;
import com.melletix.k9.mail.transport.smtp.SmtpTransport;
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry;
import com.pelmetia.mobile.config.mailprovider.ProviderSettings;

/**
 * The Google account signed in with OAuth: its name and current token, and which accounts use it.
 * Such accounts get the Gmail servers of the provider file with XOAUTH2 and cannot change them.
 */
public class AuthPreferences {
    private static final String PREFERENCES_NAME = "auth_preferences";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_TOKEN = "token";
    /**
     * Each flagged account gets its own boolean key, made of this prefix followed by the account
     * UUID, so the flags of different accounts never collide and removing one leaves the others
     * untouched.
     */
    private static final String KEY_LOCKED_PREFIX = "lockedServerSettings_";

    private final Context context;
    private final SharedPreferences preferences;

    public AuthPreferences(Context context) {
        // The application context is kept instead of the given one, so holding this object does
        // not keep an activity alive.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String username, String token) {
        // Name and token are written in one edit, so they always change together.
        preferences.edit().putString(KEY_USERNAME, username).putString(KEY_TOKEN, token).apply();
    }

    /**
     * Marks the account as set up with the stored OAuth login.
     */
    public void setAccountUuid(String accountUuid) {
        // Only true is ever stored. An absent key reads as false in hasLockedServerSettings, so
        // removeAccountUuid fully undoes this call.
        preferences.edit().putBoolean(KEY_LOCKED_PREFIX + accountUuid, true).apply();
    }

    public boolean hasLockedServerSettings(String accountUuid) {
        return preferences.getBoolean(KEY_LOCKED_PREFIX + accountUuid, false);
    }

    /** Forgets the mark of a removed account. */
    public void removeAccountUuid(String accountUuid) {
        preferences.edit().remove(KEY_LOCKED_PREFIX + accountUuid).apply();
    }

    public String getStoreUri() {
        // The registry is loaded through MailProviderRegistry.load on every call, and the same
        // happens in getTransportUri.
        ProviderSettings gmail = getGmailSettings();
        return ImapStore.createUri(new ImapStoreSettings(gmail.incomingHost, gmail.incomingPort,
                gmail.incomingSecurity, AuthType.XOAUTH2, getUsername(), null, null, true, null));
    }

    public String getTransportUri() {
        ProviderSettings gmail = getGmailSettings();
        return SmtpTransport.createUri(new ServerSettings("smtp", gmail.outgoingHost, gmail.outgoingPort,
                gmail.outgoingSecurity, AuthType.XOAUTH2, getUsername(), null, null));
    }

    private String getUsername() {
        return preferences.getString(KEY_USERNAME, null);
    }

    private ProviderSettings getGmailSettings() {
        return MailProviderRegistry.load(context).getGmailSettings(getUsername());
    }
}
