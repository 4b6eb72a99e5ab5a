/*
 * Sends mail and tests server settings over SMTP, with Jakarta Mail doing the protocol work. Each
 * public call builds a fresh Session from the stored settings, opens a Transport through connect,
 * does its one job and closes the transport, so no connection is kept between calls. The settings
 * choose the protocol name: smtps when SSL/TLS is required, smtp otherwise. They also decide
 * whether a login happens: a non-empty username turns authentication on in the session properties
 * and supplies credentials to connect. Jakarta Mail exceptions become the app's MessagingException
 * at every boundary.
 */
package com.melletix.k9.mail.transport.smtp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import com.melletix.k9.mail.Address;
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
    private final ServerSettings settings;
    private final TrustedSocketFactory trustedSocketFactory;
    private final AuthTokenProvider oauthTokenProvider;

    public SmtpTransport(ServerSettings settings, TrustedSocketFactory trustedSocketFactory,
            AuthTokenProvider oauthTokenProvider) throws MessagingException {
        // A null settings object is rejected here, so every later method can read settings fields
        // without checking; the socket factory and token provider are stored as given.
        if (settings == null) {
            throw new MessagingException("No SMTP settings");
        }
        this.settings = settings;
        this.trustedSocketFactory = trustedSocketFactory;
        this.oauthTokenProvider = oauthTokenProvider;
    }

    // ---- URI format: smtp[+tls+|+ssl+]://AUTHTYPE:user:password@host:port

    public static String createUri(ServerSettings server) {
        return ServerUri.create("smtp", server);
    }

    /**
     * Inverse of createUri; the parsing rules live in ServerUri.
     */
    public static ServerSettings decodeUri(String uri) {
        return ServerUri.decode(uri, "smtp", 465, 587);
    }

    private String protocol() {
        // The protocol name selects the transport and also forms the mail.<protocol>.* property
        // names, so createSession and connect must agree on it. Only SSL_TLS_REQUIRED selects
        // smtps; every other security mode uses smtp.
        return settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "smtps" : "smtp";
    }

    private Session createSession() {
        Properties props = JakartaMail.sessionProperties(protocol(), settings, trustedSocketFactory);
        // Authentication is on exactly when a username is present and non-empty, and connect
        // repeats the same test, so the property and the credentials agree. Example: username ""
        // gives mail.smtp.auth=false and a connect with a null user and password.
        boolean authenticate = settings.username != null && !settings.username.isEmpty();
        props.put("mail." + protocol() + ".auth", Boolean.toString(authenticate));
        return Session.getInstance(props);
    }

    private Transport connect(Session session) throws MessagingException {
        try {
            Transport transport = session.getTransport(protocol());
            boolean authenticate = settings.username != null && !settings.username.isEmpty();
            if (authenticate) {
                // The password comes from JakartaMail.password, which is also handed the OAuth
                // token provider.
                transport.connect(settings.host, settings.port, settings.username,
                        JakartaMail.password(settings, oauthTokenProvider));
            } else {
                transport.connect(settings.host, settings.port, null, null);
            }
            return transport;
        } catch (javax.mail.MessagingException e) {
            // Failures while connecting or logging in leave as the app's MessagingException, so
            // callers never see Jakarta Mail types.
            throw JakartaMail.convert(e);
        }
    }

    /** Connects and logs in, then quits; throws when the server or credentials are not usable. */
    public void checkSettings() throws MessagingException {
        // Success means connect returned, which is enough to check the settings: the server was
        // reached and, when a username is set, it accepted the login.
        Transport transport = connect(createSession());
        try {
            transport.close();
        } catch (javax.mail.MessagingException e) {
            throw JakartaMail.convert(e);
        }
    }

    /** Sends the message to all its To, CC and BCC recipients (BCC is not transmitted). */
    public void sendMessage(Message message) throws MessagingException {
        // Envelope recipients are collected from To, CC and BCC, in that order, before any
        // connection is opened, so a malformed address or an empty list fails without network
        // traffic.
        List<InternetAddress> recipients = new ArrayList<>();
        for (Message.RecipientType type : new Message.RecipientType[] {
                Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC }) {
            for (Address address : message.getRecipients(type)) {
                try {
                    recipients.add(new InternetAddress(address.getAddress()));
                } catch (javax.mail.internet.AddressException e) {
                    // The first address Jakarta Mail cannot parse aborts the whole send, and
                    // nothing is transmitted.
                    throw new MessagingException("Invalid recipient " + address.getAddress(), e);
                }
            }
        }
        if (recipients.isEmpty()) {
            throw new MessagingException("Message has no recipients");
        }
        Session session = createSession();
        Transport transport = connect(session);
        try {
            javax.mail.internet.MimeMessage jakartaMessage = JakartaMail.toJakartaMessage(session, message);
            // The Bcc header is dropped from the transmitted copy only. BCC addresses still
            // receive the message because they remain in the recipient array passed below.
            jakartaMessage.removeHeader("Bcc");
            transport.sendMessage(jakartaMessage, recipients.toArray(new InternetAddress[0]));
        } catch (javax.mail.MessagingException | IOException e) {
            throw JakartaMail.convert(e);
        } finally {
            // Closing is always attempted, even after a send failure; a close failure is ignored
            // so it cannot replace the original exception.
            try {
                transport.close();
            } catch (javax.mail.MessagingException e) {
                // already closed
            }
        }
    }
}
