/*
 * The three transport modes a ServerSettings connection can use: none, STARTTLS, or TLS from the
 * start.
 */
package com.melletix.k9.mail;

/**
 * Transport security of a server connection.
 */
public enum ConnectionSecurity {
    NONE,
    STARTTLS_REQUIRED,
    SSL_TLS_REQUIRED
}
