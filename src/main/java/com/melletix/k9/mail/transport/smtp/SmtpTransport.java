package com.melletix.k9.mail.transport.smtp;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.oauth.AuthTokenProvider;
import com.melletix.k9.mail.ssl.TrustedSocketFactory;
import com.melletix.k9.mail.store.JakartaMail;
import com.melletix.k9.mail.store.ServerUri;

/**
 * An SMTP server. The protocol work is handed to Jakarta Mail.
 */
public class SmtpTransport {
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    private static final long OAUTH_TOKEN_TIMEOUT_MILLIS = 30000;

    private final ServerSettings settings;
    private final TrustedSocketFactory trustedSocketFactory;
    private final AuthTokenProvider oauthTokenProvider;

    public SmtpTransport(ServerSettings settings, TrustedSocketFactory trustedSocketFactory,
            AuthTokenProvider oauthTokenProvider) throws MessagingException {
        if (settings == null) {
            throw new MessagingException("No SMTP settings");
        }
        this.settings = settings;
        this.trustedSocketFactory = trustedSocketFactory;
        this.oauthTokenProvider = oauthTokenProvider;
    }

    // ---- URI format: smtp[+tls+|+ssl+]://AUTHTYPE:user:password@host:port

    public static String createUri(ServerSettings server) {
        return ServerUri.scheme("smtp", server.connectionSecurity) + "://"
                + ServerUri.userInfo(server.authenticationType, server.username, server.password) + "@"
                + server.host + ":" + server.port;
    }

    public static ServerSettings decodeUri(String uri) {
        URI parsed = ServerUri.parse(uri);
        String scheme = parsed.getScheme();
        if (scheme == null || !scheme.startsWith("smtp")) {
            throw new IllegalArgumentException("Not an SMTP URI");
        }
        ConnectionSecurity security = ServerUri.securityOf(scheme);
        int port = parsed.getPort();
        if (port == -1) {
            port = security == ConnectionSecurity.SSL_TLS_REQUIRED ? 465 : 587;
        }
        Object[] userInfo = ServerUri.parseUserInfo(parsed.getRawUserInfo());
        return new ServerSettings("smtp", parsed.getHost(), port, security, (AuthType) userInfo[0],
                (String) userInfo[1], (String) userInfo[2], null);
    }

    private String protocol() {
        return settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "smtps" : "smtp";
    }

    private Session createSession() {
        String prefix = "mail." + protocol() + ".";
        Properties props = new Properties();
        props.put(prefix + "host", settings.host);
        props.put(prefix + "port", Integer.toString(settings.port));
        props.put(prefix + "connectiontimeout", Integer.toString(CONNECT_TIMEOUT_MILLIS));
        props.put(prefix + "timeout", Integer.toString(READ_TIMEOUT_MILLIS));
        boolean authenticate = settings.username != null && !settings.username.isEmpty();
        props.put(prefix + "auth", Boolean.toString(authenticate));
        if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", "true");
        }
        if (settings.connectionSecurity != ConnectionSecurity.NONE && trustedSocketFactory != null) {
            props.put(prefix + "ssl.socketFactory", trustedSocketFactory.getSslSocketFactory(settings.clientCertificateAlias));
        }
        if (settings.authenticationType == AuthType.XOAUTH2) {
            props.put(prefix + "auth.mechanisms", "XOAUTH2");
        }
        return Session.getInstance(props);
    }

    private String password() throws MessagingException {
        if (settings.authenticationType == AuthType.XOAUTH2 && oauthTokenProvider != null) {
            String token = oauthTokenProvider.getToken(settings.username, OAUTH_TOKEN_TIMEOUT_MILLIS);
            if (token == null) {
                throw new com.melletix.k9.mail.AuthenticationFailedException("No OAuth token");
            }
            return token;
        }
        return settings.password;
    }

    private Transport connect(Session session) throws MessagingException {
        try {
            Transport transport = session.getTransport(protocol());
            boolean authenticate = settings.username != null && !settings.username.isEmpty();
            if (authenticate) {
                transport.connect(settings.host, settings.port, settings.username, password());
            } else {
                transport.connect(settings.host, settings.port, null, null);
            }
            return transport;
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        }
    }

    /** Connects and logs in, then quits; throws when the server or credentials are not usable. */
    public void checkSettings() throws MessagingException {
        Transport transport = connect(createSession());
        try {
            transport.close();
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        }
    }

    /** Sends the message to all its To, CC and BCC recipients (BCC is not transmitted). */
    public void sendMessage(Message message) throws MessagingException {
        List<InternetAddress> recipients = new ArrayList<>();
        for (Message.RecipientType type : new Message.RecipientType[] {
                Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC }) {
            for (Address address : message.getRecipients(type)) {
                try {
                    recipients.add(new InternetAddress(address.getAddress()));
                } catch (javax.mail.internet.AddressException e) {
                    throw new MessagingException("Invalid recipient " + address.getAddress(), e);
                }
            }
        }
        if (recipients.isEmpty()) {
            throw new MessagingException("Message has no recipients", true);
        }
        Session session = createSession();
        Transport transport = connect(session);
        try {
            javax.mail.internet.MimeMessage jakartaMessage = JakartaMail.toJakartaMessage(session, message);
            jakartaMessage.removeHeader("Bcc");
            transport.sendMessage(jakartaMessage, recipients.toArray(new InternetAddress[0]));
        } catch (javax.mail.MessagingException | IOException e) {
            throw JakartaMail.convert(e);
        } finally {
            try {
                transport.close();
            } catch (javax.mail.MessagingException e) {
                // already closed
            }
        }
    }
}
