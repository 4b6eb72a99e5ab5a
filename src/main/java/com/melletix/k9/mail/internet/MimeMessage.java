/*
 * Implements a MIME message: an ordered header store plus a body tree. Parsing hands the stream to
 * Jakarta Mail. The headers are copied unfolded, and the body is rebuilt recursively: multiparts
 * become MimeMultipart holding MimeBodyPart children, and every leaf becomes a BinaryMemoryBody
 * with the raw bytes still in their transfer encoding. The Message accessors read and write named
 * header fields through MimeHeader. Writing goes through the MimePart default writeTo, which emits
 * the headers, a blank line, and then the body.
 */
package com.melletix.k9.mail.internet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MailDateFormat;

import org.apache.commons.io.IOUtils;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;

/**
 * A MIME message: headers and a body tree. Parsing hands the wire format to Jakarta Mail and
 * keeps each leaf in its original transfer encoding.
 */
public class MimeMessage extends Message implements MimePart {
    private final MimeHeader header = new MimeHeader();
    private Body body;

    public MimeMessage() {
    }

    /**
     * Parses a complete RFC 822 message.
     */
    public static MimeMessage parseMimeMessage(InputStream in) throws IOException, MessagingException {
        MimeMessage message = new MimeMessage();
        message.readFrom(in);
        return message;
    }

    protected void readFrom(InputStream in) throws IOException, MessagingException {
        try {
            // A Session with empty properties is enough here, because it is used only for parsing
            // and not for sending.
            Session session = Session.getInstance(new Properties());
            javax.mail.internet.MimeMessage parsed = new javax.mail.internet.MimeMessage(session, in);
            // The existing headers are cleared before copying, so reading into a used message
            // replaces its headers instead of appending to them.
            header.clear();
            copyHeaders(parsed, header);
            body = convertBody(parsed, parsed.getContentType(), parsed.getEncoding(), true);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to parse message", e);
        }
    }

    private static void copyHeaders(javax.mail.Part source, MimeHeader target) throws javax.mail.MessagingException {
        @SuppressWarnings("unchecked")
        Enumeration<Header> headers = source.getAllHeaders();
        while (headers.hasMoreElements()) {
            Header h = headers.nextElement();
            // The value is unfolded on the way in, so every stored header is a single line.
            target.addHeader(h.getName(), MimeUtility.unfold(h.getValue()));
        }
    }

    private static Body convertBody(javax.mail.Part source, String contentType, String encoding, boolean isMessage)
            throws javax.mail.MessagingException, IOException {
        // Only a multipart whose content Jakarta Mail returns as a MimeMultipart is rebuilt as a
        // tree; anything else, including message/rfc822, falls through and is kept as a raw leaf.
        if (source.isMimeType("multipart/*")) {
            Object content = source.getContent();
            if (content instanceof javax.mail.internet.MimeMultipart) {
                javax.mail.internet.MimeMultipart sourceMultipart = (javax.mail.internet.MimeMultipart) content;
                // The boundary comes from our own Content-Type string, so writing the multipart
                // back uses the same delimiter the parsed message used.
                String boundary = MimeUtility.getHeaderParameter(contentType, "boundary");
                MimeMultipart multipart = new MimeMultipart(
                        MimeUtility.getMimeTypeFromContentType(contentType), boundary);
                String preamble = sourceMultipart.getPreamble();
                // A blank or whitespace-only preamble is dropped, and a kept one is stored as
                // UTF-8 bytes.
                if (preamble != null && !preamble.trim().isEmpty()) {
                    multipart.setPreamble(preamble.getBytes("UTF-8"));
                }
                for (int i = 0; i < sourceMultipart.getCount(); i++) {
                    javax.mail.internet.MimeBodyPart sourcePart =
                            (javax.mail.internet.MimeBodyPart) sourceMultipart.getBodyPart(i);
                    MimeBodyPart part = new MimeBodyPart();
                    copyHeaders(sourcePart, part.getMimeHeader());
                    // Each child's headers are copied before its body is converted, and the
                    // recursion passes isMessage false because nested parts are body parts, not
                    // messages.
                    part.setBody(convertBody(sourcePart, sourcePart.getContentType(), sourcePart.getEncoding(), false));
                    multipart.addBodyPart(part);
                }
                return multipart;
            }
        }
        // getRawInputStream returns the content still in its transfer encoding, which is why the
        // leaf records that encoding for later decoding.
        InputStream raw = isMessage
                ? ((javax.mail.internet.MimeMessage) source).getRawInputStream()
                : ((javax.mail.internet.MimeBodyPart) source).getRawInputStream();
        // When the part has no Content-Transfer-Encoding header, the encoding passed in is null,
        // which decodeBody later treats as identity.
        return new BinaryMemoryBody(IOUtils.toByteArray(raw), encoding);
    }

    @Override
    public MimeHeader getMimeHeader() {
        return header;
    }

    // ---- Part

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
    }

    // ---- Message

    @Override
    public String getSubject() {
        // Encoded words are decoded here. Example: a Subject stored as "=?UTF-8?B?...?=" comes
        // back as plain text, and a missing Subject gives null.
        return MimeUtility.unfoldAndDecode(header.getValue("Subject"));
    }

    @Override
    public void setSubject(String subject) {
        header.setHeader("Subject", subject);
    }

    @Override
    public Date getSentDate() {
        String date = header.getValue("Date");
        // A missing Date header and an unparsable one both give null.
        if (date == null) {
            return null;
        }
        try {
            return new MailDateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public void setSentDate(Date sentDate, boolean hideTimeZone) {
        MailDateFormat format = new MailDateFormat();
        if (hideTimeZone) {
            // Formatting in UTC keeps the sender's local offset out of the Date header.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        header.setHeader("Date", format.format(sentDate));
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        // Only the first header of the type is parsed; a second To line is ignored.
        return Address.parse(header.getValue(headerName(type)));
    }

    @Override
    public void setRecipients(RecipientType type, Address[] addresses) {
        String name = headerName(type);
        // An empty or null array removes the header completely instead of leaving an empty one.
        if (addresses == null || addresses.length == 0) {
            header.removeHeader(name);
        } else {
            header.setHeader(name, Address.toEncodedString(addresses));
        }
    }

    private static String headerName(RecipientType type) {
        switch (type) {
            case TO:
                return "To";
            case CC:
                // The names differ from the usual capitalisation, but header lookups ignore case,
                // so reading "Cc" or "Bcc" lines still works.
                return "CC";
            case BCC:
                return "BCC";
            default:
                throw new IllegalArgumentException("Unknown recipient type " + type);
        }
    }

    @Override
    public Address[] getFrom() {
        String from = header.getValue("From");
        if (from == null) {
            // When there is no From header, the Sender header stands in for it.
            from = header.getValue("Sender");
        }
        return Address.parse(from);
    }

    @Override
    public void setFrom(Address from) {
        if (from != null) {
            header.setHeader("From", from.toEncodedString());
        } else {
            header.removeHeader("From");
        }
    }

    @Override
    public Address[] getReplyTo() {
        return Address.parse(header.getValue("Reply-To"));
    }

    @Override
    public void setReplyTo(Address[] replyTo) {
        if (replyTo == null || replyTo.length == 0) {
            header.removeHeader("Reply-To");
        } else {
            header.setHeader("Reply-To", Address.toEncodedString(replyTo));
        }
    }

    @Override
    public String getMessageId() {
        return header.getValue("Message-ID");
    }

    @Override
    public void setMessageId(String messageId) {
        // Passing null keeps any existing value, because setHeader ignores null values; the same
        // holds for the two setters below.
        header.setHeader("Message-ID", messageId);
    }

    @Override
    public void setInReplyTo(String inReplyTo) {
        header.setHeader("In-Reply-To", inReplyTo);
    }

    @Override
    public void setReferences(String references) {
        header.setHeader("References", references);
    }

    /**
     * The whole message in wire format.
     */
    public byte[] toByteArray() throws IOException, MessagingException {
        // The output contains exactly the bytes writeTo produces: headers, an empty line, then the
        // body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.toByteArray();
    }
}
