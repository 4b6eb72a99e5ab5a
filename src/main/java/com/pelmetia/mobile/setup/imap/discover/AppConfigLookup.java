/*
 * Builds a discovery result from settings in the app's own configuration, but only when that
 * configuration is for the same email address. It reads the IMAP and SMTP blocks and fills blank
 * credentials from the values the user entered. It then logs into the IMAP server and, if that
 * works, the SMTP server through the ConnectionTester. A missing setting, an address mismatch or a
 * failed login yields null, so the caller moves on to other discovery methods.
 */
package com.pelmetia.mobile.setup.imap.discover;

import static com.melletix.k9.mail.ConnectionSecurity.SSL_TLS_REQUIRED;
import static com.melletix.k9.mail.ConnectionSecurity.STARTTLS_REQUIRED;

import android.text.TextUtils;

import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.config2.AppConfig;
import com.pelmetia.mobile.config2.ImapConfig;
import com.pelmetia.mobile.config2.SmtpConfig;

class AppConfigLookup {
    public static AppConfigLookup create(ConnectionTester connectionTester, String email, String username,
                                         String password, AppConfig config) {
        return new AppConfigLookup(connectionTester, email, username, password, config);
    }

    private final ConnectionTester connectionTester;
    private final String email;
    private final String username;
    private final String password;
    private final AppConfig config;

    private AppConfigLookup(ConnectionTester connectionTester, String email, String username,
                            String password, AppConfig config) {
        this.connectionTester = connectionTester;
        this.email = email;
        this.username = username;
        this.password = password;
        this.config = config;
    }

    public ImapSmtpDiscoveryResult buildConfig() {

        // A missing user block counts as no configured address, so the comparison below returns
        // null.
        String configuredEmail = config.getUserConfig() != null ? config.getUserConfig().getEmail() : null;

        // Exact, case-sensitive comparison, and the email passed in must not be null.
        if(!email.equals(configuredEmail)) {
            return null;
        }

        ImapConfig imapConfig = config.getImapConfig();
        SmtpConfig smtpConfig = config.getSmtpConfig();

        // Every server field is required. The null port check also keeps the port from being
        // unboxed as null when it is passed to the int parameter of the test call below.
        if (!hasImapSettings(imapConfig) || !hasSmtpSettings(smtpConfig)) {
            return null;
        }

        // A configured credential wins when present; an empty or null value falls back to what the
        // user entered.
        String incomingUsername = TextUtils.isEmpty(imapConfig.getUserName()) ? username : imapConfig.getUserName() ;
        String incomingPassword = TextUtils.isEmpty(imapConfig.getPassword()) ? password : imapConfig.getPassword() ;
        // Only the exact string "ssl" selects implicit TLS. Any other type, such as "starttls" or
        // "SSL", means STARTTLS.
        ConnectionSecurity security = "ssl".equals(imapConfig.getConnectionType()) ? SSL_TLS_REQUIRED : STARTTLS_REQUIRED ;

        ServerSettings imapServer = connectionTester.testImap(
                incomingUsername,
                incomingPassword,
                imapConfig.getServerName(),
                imapConfig.getServerPort(),
                security);

        // SMTP is only tried after the IMAP login succeeds, so a bad IMAP block costs a single
        // connection attempt.
        if (imapServer == null) {
            return null;
        }

        String outgoingUsername = TextUtils.isEmpty(smtpConfig.getUserName()) ? username : smtpConfig.getUserName();
        String outgoingPassword = TextUtils.isEmpty(smtpConfig.getPassword()) ? password : smtpConfig.getPassword();
        ConnectionSecurity outgoingSecurity = "ssl".equals(smtpConfig.getConnectionType()) ? SSL_TLS_REQUIRED : STARTTLS_REQUIRED ;
        ServerSettings smtpServer = connectionTester.testSmtp(
                outgoingUsername,
                outgoingPassword,
                smtpConfig.getServerName(),
                smtpConfig.getServerPort(),
                outgoingSecurity);

        if (smtpServer == null) {
            return null;
        }

        return ImapSmtpDiscoveryResult.createForAutomaticSetup(SetupType.APP_CONFIG, imapServer, smtpServer);
    }

    private boolean hasImapSettings(ImapConfig imapConfig) {
        return imapConfig != null
                && imapConfig.getServerName() != null
                && imapConfig.getServerPort() != null
                && imapConfig.getConnectionType() != null;
    }

    private boolean hasSmtpSettings(SmtpConfig smtpConfig) {
        return smtpConfig != null
                && smtpConfig.getServerName() != null
                && smtpConfig.getServerPort() != null
                && smtpConfig.getConnectionType() != null;
    }
}
