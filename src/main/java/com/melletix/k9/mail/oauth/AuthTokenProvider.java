package com.melletix.k9.mail.oauth;

/**
 * Supplies OAuth access tokens for XOAUTH2 logins.
 */
public interface AuthTokenProvider {
    /**
     * A token for the user, waiting at most timeoutMillis; null if none could be obtained.
     */
    String getToken(String username, long timeoutMillis);

    /** Drops a token the server rejected, so the next call fetches a fresh one. */
    void invalidateToken(String username);
}
