/*
 * Static helpers that bridge the core mail model and Jakarta Mail for the stores. Before a
 * connection they build the session properties and the login secret. After a failure they
 * translate Jakarta exceptions into core ones. Messages move across by writing them out to bytes
 * and parsing those bytes on the other side, with flags mapped separately. Nothing is kept between
 * calls: the class holds only timeout constants and has no instances.
 */
package com.melletix.k9.mail.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.oauth.AuthTokenProvider;
import com.melletix.k9.mail.ssl.TrustedSocketFactory;

/**
 * Conversions between Jakarta Mail, which speaks the protocols, and the core's types.
 */
public final class JakartaMail {
    /**
     * Connect and read timeouts in milliseconds, written into every session as strings: 30000 is
     * 30 s to open the socket, 60000 is 60 s for a blocking read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    /**
     * How long password() lets the token provider wait for an OAuth token before it gives up.
     */
    private static final long OAUTH_TOKEN_TIMEOUT_MILLIS = 30000;

    private JakartaMail() {
    }

    /** Session properties of both protocols: server, timeouts, TLS and the XOAUTH2 login. */
    public static Properties sessionProperties(String protocol, ServerSettings settings,
            TrustedSocketFactory trustedSocketFactory) {
        // Jakarta keys its properties by protocol name, so "imaps" gives keys like
        // mail.imaps.host. The caller must later ask the Session for the same protocol, or none of
        // these settings apply.
        String prefix = "mail." + protocol + ".";
        Properties props = new Properties();
        props.put(prefix + "host", settings.host);
        props.put(prefix + "port", Integer.toString(settings.port));
        props.put(prefix + "connectiontimeout", Integer.toString(CONNECT_TIMEOUT_MILLIS));
        props.put(prefix + "timeout", Integer.toString(READ_TIMEOUT_MILLIS));
        // STARTTLS is both enabled and required, so the connection fails instead of staying in
        // plaintext when the server does not offer it.
        if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", "true");
        }
        // Only secured connections get the custom factory, chosen with the account's client
        // certificate alias; with security NONE or no factory the property is left out and Jakarta
        // uses its own.
        if (settings.connectionSecurity != ConnectionSecurity.NONE && trustedSocketFactory != null) {
            props.put(prefix + "ssl.socketFactory", trustedSocketFactory.getSslSocketFactory(settings.clientCertificateAlias));
        }
        // Restricts Jakarta to the XOAUTH2 mechanism, so the token returned by password() is not
        // offered through another mechanism.
        if (settings.authenticationType == AuthType.XOAUTH2) {
            props.put(prefix + "auth.mechanisms", "XOAUTH2");
        }
        return props;
    }

    /** The login secret: a fresh OAuth token for XOAUTH2, else the password. */
    public static String password(ServerSettings settings, AuthTokenProvider oauthTokenProvider)
            throws MessagingException {
        // Every type other than XOAUTH2, including a null type, returns the stored password as it
        // is, which may itself be null.
        if (settings.authenticationType != AuthType.XOAUTH2) {
            return settings.password;
        }
        if (oauthTokenProvider == null) {
            throw new MessagingException("No OAuth token provider");
        }
        // The provider is asked on every call and may block for up to 30 s. A null token is
        // reported as an authentication failure rather than as a plain messaging error.
        String token = oauthTokenProvider.getToken(settings.username, OAUTH_TOKEN_TIMEOUT_MILLIS);
        if (token == null) {
            throw new AuthenticationFailedException("No OAuth token");
        }
        return token;
    }

    /** The core exception for a protocol failure. */
    public static MessagingException convert(Exception e) {
        // Core exceptions, including subclasses such as AuthenticationFailedException, pass
        // through unchanged, so converting an exception twice does nothing.
        if (e instanceof MessagingException) {
            return (MessagingException) e;
        }
        // Jakarta's login failure maps to the core AuthenticationFailedException, with a fixed
        // text when the server gave none.
        if (e instanceof javax.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage() != null ? e.getMessage() : "Authentication failed", e);
        }
        // Walks the whole cause chain, so a handshake or certificate error wrapped in a Jakarta
        // exception still becomes a CertificateValidationException. The text comes from the first
        // matching cause found from the outside, and the original exception is kept as the cause.
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof SSLHandshakeException || cause instanceof CertificateException) {
                return new CertificateValidationException(cause.getMessage(), e);
            }
            cause = cause.getCause();
        }
        // Jakarta chains the underlying error through getNextException. Its text is used only when
        // the outer exception has no message, and toString() is the last fallback, so the result's
        // message is never null.
        Exception next = e instanceof javax.mail.MessagingException ? ((javax.mail.MessagingException) e).getNextException() : null;
        String message = e.getMessage() != null ? e.getMessage() : next != null ? next.toString() : e.toString();
        return new MessagingException(message, e);
    }

    /** A core message with the same content as the Jakarta message. */
    public static MimeMessage toMimeMessage(javax.mail.Message source) throws javax.mail.MessagingException, IOException,
            MessagingException {
        // Copies the message by writing it out in full and parsing the bytes, so the whole message
        // sits in memory twice.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.writeTo(out);
        MimeMessage message = MimeMessage.parseMimeMessage(new ByteArrayInputStream(out.toByteArray()));
        // Flags and the received date are not part of the written bytes, so they are copied over
        // separately.
        for (Flag flag : toFlags(source.getFlags())) {
            message.setFlag(flag, true);
        }
        // When the source has no received date, the internal date is left unset.
        if (source.getReceivedDate() != null) {
            message.setInternalDate(source.getReceivedDate());
        }
        return message;
    }

    /** A Jakarta message with the same content as the core message. */
    public static javax.mail.internet.MimeMessage toJakartaMessage(javax.mail.Session session,
            com.melletix.k9.mail.Message message) throws IOException, MessagingException, javax.mail.MessagingException {
        // Builds the Jakarta message in the given session from the serialised bytes. No flags are
        // carried over, so callers set them; appendMessage sets SEEN.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return new javax.mail.internet.MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Maps the five system flags that both sides share, plus the $Forwarded keyword. Every other
     * Jakarta flag or keyword is dropped, and an empty set comes back when nothing matches.
     */
    public static Set<Flag> toFlags(javax.mail.Flags flags) {
        Set<Flag> result = EnumSet.noneOf(Flag.class);
        if (flags.contains(javax.mail.Flags.Flag.SEEN)) {
            result.add(Flag.SEEN);
        }
        if (flags.contains(javax.mail.Flags.Flag.FLAGGED)) {
            result.add(Flag.FLAGGED);
        }
        if (flags.contains(javax.mail.Flags.Flag.ANSWERED)) {
            result.add(Flag.ANSWERED);
        }
        if (flags.contains(javax.mail.Flags.Flag.DELETED)) {
            result.add(Flag.DELETED);
        }
        if (flags.contains(javax.mail.Flags.Flag.DRAFT)) {
            result.add(Flag.DRAFT);
        }
        // Forwarded has no system flag, so it travels as the $Forwarded user keyword, the same
        // string that toJakartaFlags writes.
        if (flags.contains("$Forwarded")) {
            result.add(Flag.FORWARDED);
        }
        return result;
    }

    /** The Jakarta flags for a core flag; null for flags the server does not keep. */
    public static javax.mail.Flags toJakartaFlags(Flag flag) {
        // The inverse of toFlags for a single flag; each call builds a new Flags object.
        switch (flag) {
            case SEEN:
                return new javax.mail.Flags(javax.mail.Flags.Flag.SEEN);
            case FLAGGED:
                return new javax.mail.Flags(javax.mail.Flags.Flag.FLAGGED);
            case ANSWERED:
                return new javax.mail.Flags(javax.mail.Flags.Flag.ANSWERED);
            case DELETED:
                return new javax.mail.Flags(javax.mail.Flags.Flag.DELETED);
            case DRAFT:
                return new javax.mail.Flags(javax.mail.Flags.Flag.DRAFT);
            case FORWARDED:
                return new javax.mail.Flags("$Forwarded");
            // Any other core flag has no server form. setFlag takes this null as a reason to do
            // nothing.
            default:
                return null;
        }
    }
}
