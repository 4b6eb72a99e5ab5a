package com.pelmetia.mobile.secure;

import com.pelmetia.mobile.common.Validation;

/**
 * Describes security content answering question if message is secure and where we can find entry.
 */
class SecureMessageContent implements SecureContentInfo {
    /**
     * htmlBody is present exactly when the content is not secure. The constructor rejects both
     * other combinations.
     */
    private final SecureMessageEntryList entries = new SecureMessageEntryList();
    private final boolean secure;
    private final String htmlBody;
    private final String subject;
    private final SecureMessageLink link;
    private final String previewText;
    private final String signature;

    public SecureMessageContent(boolean secure, String htmlBody, String subject, SecureMessageLink link,
                                String previewText, SecureMessageEntryList entries, String signature) {
        // Non-secure content has to carry its HTML.
        if (!secure && htmlBody == null) {
            throw new IllegalArgumentException("htmlMessageBody must not be null when isSecure is false");
        }

        // Secure content must not carry HTML. Its body is reached through the entries instead.
        if (secure && htmlBody != null) {
            throw new IllegalArgumentException("htmlMessageBody must be null when isSecure is true");
        }

        this.secure = secure;
        this.htmlBody = htmlBody;
        this.subject = Validation.checkNotNull(subject);
        this.link = link;
        this.previewText = Validation.checkNotNull(previewText);
        this.entries.addAll(Validation.checkNotNull(entries));
        this.signature = signature;
    }

    @Override
    public boolean isSecureEmail() {
        return secure;
    }

    @Override
    public boolean isContractRevoked() {
        return true;
    }

    @Override
    public SecureMessage getSecureMessage() {
        // Assumes at least one entry was passed in.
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
    public String getPolicyId() {
        // Returns the plain HTML body. It throws for secure content, so callers check
        // isSecureEmail() first, as SecureMessageSender does.
        if (htmlBody == null) {
            throw new NullPointerException("Only available when isSecure() returns false");
        }

        return htmlBody;
    }

    @Override
    public String getContractUri() {
        return subject;
    }

    @Override
    public String getEmailTdf() {
        return signature;
    }
}
