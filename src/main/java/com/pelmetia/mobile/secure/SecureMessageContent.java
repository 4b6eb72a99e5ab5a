/*
 * Holds the security details of a message: its secure flag, an HTML body allowed only when it is
 * not secure, a policy UUID, a link, armored content, search tokens and its entries. The
 * constructor accepts only two states, secure with no body or not secure with a body.
 */
package com.pelmetia.mobile.secure;

import com.pelmetia.mobile.common.Validation;

/**
 * Describes security content answering question if message is secure and where we can find entry.
 */
class SecureMessageContent implements SecureContentInfo {
    private final SecureMessageEntryList entries = new SecureMessageEntryList();
    private final boolean secure;
    private final String htmlBody;
    private final String policyUuid;
    private final SecureMessageLink link;
    private final String armoredContent;
    private final String searchTokens;

    public SecureMessageContent(boolean secure, String htmlBody, String policyUuid, SecureMessageLink link,
                                String armoredContent, SecureMessageEntryList entries, String searchTokens) {
        // Together the two checks reject the other two combinations of flag and body.
        if (!secure && htmlBody == null) {
            throw new IllegalArgumentException("htmlMessageBody must not be null when isSecure is false");
        }

        if (secure && htmlBody != null) {
            throw new IllegalArgumentException("htmlMessageBody must be null when isSecure is true");
        }

        this.secure = secure;
        this.htmlBody = htmlBody;
        this.policyUuid = Validation.checkNotNull(policyUuid);
        this.link = link;
        this.armoredContent = Validation.checkNotNull(armoredContent);
        // The entries are added to the list this object created, not kept as the list that was
        // passed in.
        this.entries.addAll(Validation.checkNotNull(entries));
        this.searchTokens = searchTokens;
    }

    @Override
    public boolean isSecureEmail() {
        return secure;
    }

    @Override
    public boolean containsSecureMessages() {
        // Returns true for every instance, even when entries is empty.
        return true;
    }

    @Override
    public SecureMessage getSecureMessage() {
        // Needs at least one entry; the constructor also accepts an empty list.
        return entries.get(0);
    }

    @Override
    public SecureMessageEntryList getEntries() {
        return entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public String getBodyHtml() {
        // The body is non-null exactly when the content is not secure, so this throws only for
        // secure content.
        if (htmlBody == null) {
            throw new NullPointerException("Only available when isSecure() returns false");
        }

        return htmlBody;
    }

    @Override
    public String getPolicyUuid() {
        return policyUuid;
    }

    @Override
    public String getSearchTokens() {
        return searchTokens;
    }
}
