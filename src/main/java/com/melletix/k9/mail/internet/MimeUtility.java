/*
 * Provides static MIME helpers used by the parser, the extractor and the body writers:
 * header-value splitting, MIME-type matching, depth-first part search, and transfer decoding
 * through Jakarta Mail.
 */
package com.melletix.k9.mail.internet;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

/**
 * MIME helpers: header parameters, encoded words, transfer decoding, part lookup.
 */
public final class MimeUtility {
    public static final String ENCODING_7BIT = "7bit";
    public static final String ENCODING_8BIT = "8bit";
    public static final String ENCODING_QUOTED_PRINTABLE = "quoted-printable";
    public static final String ENCODING_BASE64 = "base64";

    private MimeUtility() {
    }

    public static String unfold(String s) {
        if (s == null) {
            return null;
        }
        // CR and LF are removed, and the whitespace that starts a continuation line stays, so
        // "a\r\n b" becomes "a b".
        return s.replaceAll("\r|\n", "");
    }

    /** Decodes RFC 2047 encoded words. */
    public static String unfoldAndDecode(String s) {
        String unfolded = unfold(s);
        if (unfolded == null) {
            return null;
        }
        try {
            return javax.mail.internet.MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset in an encoded word leaves the unfolded text undecoded instead
            // of failing.
            return unfolded;
        }
    }

    /**
     * Value of a parameter of a header value ("charset" of "text/plain; charset=utf-8"); with a
     * null name the value before the first ';'.
     */
    public static String getHeaderParameter(String headerValue, String parameterName) {
        if (headerValue == null) {
            return null;
        }
        headerValue = unfold(headerValue);
        // Parameters are split on every ';'. Example: "text/plain; charset=\"utf-8\"" with name
        // "charset" gives utf-8, and with a null name gives "text/plain".
        String[] parts = headerValue.split(";");
        if (parameterName == null && parts.length > 0) {
            return parts[0].trim();
        }
        for (String part : parts) {
            int eq = part.indexOf('=');
            // Segments without '=' are skipped, so the leading type token is never mistaken for a
            // parameter.
            if (eq < 0) {
                continue;
            }
            String name = part.substring(0, eq).trim();
            if (name.equalsIgnoreCase(parameterName)) {
                String value = part.substring(eq + 1).trim();
                // Only a value that both starts and ends with a quote is unquoted; a lone '"' is
                // returned as is.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    public static String getMimeTypeFromContentType(String contentType) {
        String mimeType = getHeaderParameter(contentType, null);
        // A missing or empty type gives text/plain, and the result is lower-cased so equal types
        // compare equal.
        return mimeType == null || mimeType.isEmpty() ? "text/plain" : mimeType.toLowerCase(Locale.US);
    }

    /**
     * True when the MIME type matches the pattern; the pattern may end in "/*".
     */
    public static boolean isSameMimeType(String mimeType, String pattern) {
        if (mimeType == null || pattern == null) {
            return false;
        }
        if (pattern.endsWith("/*")) {
            return mimeType.toLowerCase(Locale.US).startsWith(pattern.substring(0, pattern.length() - 1).toLowerCase(Locale.US));
        }
        return mimeType.equalsIgnoreCase(pattern);
    }

    /**
     * Depth-first search for the first part of the MIME type; null if there is none.
     */
    public static Part findFirstPartByMimeType(Part part, String mimeType) {
        if (part == null) {
            return null;
        }
        Body body = part.getBody();
        if (body instanceof Multipart) {
            for (BodyPart bodyPart : ((Multipart) body).getBodyParts()) {
                Part found = findFirstPartByMimeType(bodyPart, mimeType);
                if (found != null) {
                    return found;
                }
            }
        } else if (isSameMimeType(part.getMimeType(), mimeType)) {
            return part;
        }
        return null;
    }

    /**
     * The plain content of a leaf body, transfer encoding removed.
     */
    public static InputStream decodeBody(Body body) throws MessagingException {
        InputStream in = body.getInputStream();
        String encoding = body.getEncoding();
        // A null, 7bit, 8bit or binary encoding needs no decoding, so the body's stream is
        // returned directly.
        if (encoding == null || ENCODING_7BIT.equalsIgnoreCase(encoding) || ENCODING_8BIT.equalsIgnoreCase(encoding)
                || "binary".equalsIgnoreCase(encoding)) {
            return in;
        }
        try {
            return javax.mail.internet.MimeUtility.decode(in, encoding.toLowerCase(Locale.US));
        } catch (javax.mail.MessagingException e) {
            // When Jakarta Mail rejects the encoding name, the undecoded stream is returned
            // instead of an error.
            return in;
        }
    }

    public static String getCharsetFromContentType(String contentType) {
        String charset = getHeaderParameter(contentType, "charset");
        return charset == null ? null : charset.trim();
    }
}
