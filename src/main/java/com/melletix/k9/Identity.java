/*
 * Plain holder of one sending identity's fields with getters and setters; a new instance has every
 * string null and signatureUse false.
 */
package com.melletix.k9;

import java.io.Serializable;

/**
 * A sending identity of an account: name, address, signature and reply-to.
 */
public class Identity implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes
     * under Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private String description;
    private String name;
    private String email;
    private String signature;
    /**
     * Defaults to false, so the blank identity of a new Account uses no signature until
     * setSignatureUse or loadFrom sets it.
     */
    private boolean signatureUse;
    private String replyTo;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean getSignatureUse() {
        return signatureUse;
    }

    public void setSignatureUse(boolean signatureUse) {
        this.signatureUse = signatureUse;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public String toString() {
        // Leaves out signature, reply-to and description.
        return "Identity(name=" + name + ", email=" + email + ")";
    }
}
