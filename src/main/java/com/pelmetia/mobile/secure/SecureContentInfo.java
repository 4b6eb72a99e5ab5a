/*
 * Describes what protected content an email holds; data getters may throw when
 * containsSecureMessages is false.
 */
package com.pelmetia.mobile.secure;

public interface SecureContentInfo {

    boolean isSecureEmail();

    boolean containsSecureMessages();

    SecureMessage getSecureMessage();

    SecureMessageEntryList getEntries();

    int getCount();

    String getBodyHtml();

    String getPolicyUuid();

    String getSearchTokens();
}
