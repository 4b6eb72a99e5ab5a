/*
 * Interface shared by Message and BodyPart for header access, body access, content-type queries
 * and serialization, so MIME code can walk a message and its parts the same way.
 */
package com.melletix.k9.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME entity: headers plus a body (a message or a body part).
 */
public interface Part {
    void addHeader(String name, String value);

    void setHeader(String name, String value);

    void removeHeader(String name);

    /** All values of the header, never null. */
    String[] getHeader(String name);

    Body getBody();

    void setBody(Body body);

    /** The whole Content-Type value, "text/plain" when absent. */
    String getContentType();

    /** The lower-case MIME type without parameters. */
    String getMimeType();

    boolean isMimeType(String mimeType);

    String getDisposition();

    String getContentId();

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
