package com.pelmetia.mobile.secure;

/**
 * Used for an email with no protected message. Both flags are false, and every other accessor
 * throws IllegalStateException.
 */
class NonSecureContent implements SecureContentInfo {

    @Override
    public boolean isSecureEmail() {
        return false;
    }

    @Override
    public boolean isContractRevoked() {
        return false;
    }

    @Override
    public SecureMessage getSecureMessage() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public SecureMessageEntryList getEntries() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public int getCount() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public String getPolicyId() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public String getContractUri() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public String getEmailTdf() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }
}
