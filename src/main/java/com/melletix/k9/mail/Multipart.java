/*
 * Body holding an ordered list of body parts. Subclasses supply the MIME type and boundary, and
 * the transfer encoding is fixed.
 */
package com.melletix.k9.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A body made of several parts.
 */
public abstract class Multipart implements Body {
    private final List<BodyPart> parts = new ArrayList<>();

    public void addBodyPart(BodyPart part) {
        parts.add(part);
    }

    public List<BodyPart> getBodyParts() {
        // Read-only live view of the list; parts are added only through addBodyPart.
        return Collections.unmodifiableList(parts);
    }

    public int getCount() {
        return parts.size();
    }

    /** The full MIME type, e.g. "multipart/mixed". */
    public abstract String getMimeType();

    public abstract String getBoundary();

    @Override
    public String getEncoding() {
        return null;
    }

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        // Only 7bit or 8bit, in any letter case, is accepted, and even then nothing is stored, so
        // getEncoding stays null.
        if (!"7bit".equalsIgnoreCase(encoding) && !"8bit".equalsIgnoreCase(encoding)) {
            throw new MessagingException("Incompatible content-transfer-encoding for a multipart");
        }
    }
}
