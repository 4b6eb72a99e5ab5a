/*
 * Reports an email with no protected content. Both checks return false, and every data getter
 * throws IllegalStateException, so callers must test containsSecureMessages or isSecureEmail
 * before asking for entries, count, body, policy uuid or search tokens.
 */
package com.pelmetia.mobile.secure;

class NonSecureContent implements SecureContentInfo {

    @Override
    public boolean isSecureEmail() {
        return false;
    }

    @Override
    public boolean containsSecureMessages() {
        return false;
    }

    @Override
    public SecureMessage getSecureMessage() {
        // The same exception and message are used by all six data getters.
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
    public String getBodyHtml() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public String getPolicyUuid() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }

    @Override
    public String getSearchTokens() {
        throw new IllegalStateException("This email doesn't contain secure messages");
    }
}
