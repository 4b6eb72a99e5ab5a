package com.melletix.k9.mail;

/**
 * A part inside a {@link Multipart}.
 */
public abstract class BodyPart implements Part {
    private Multipart parent;

    public Multipart getParent() {
        return parent;
    }

    public void setParent(Multipart parent) {
        this.parent = parent;
    }
}
