/*
 * Authentication methods a ServerSettings can carry: PLAIN, XOAUTH2, or AUTOMATIC.
 */
package com.melletix.k9.mail;

/**
 * How a client authenticates to a server.
 */
public enum AuthType {
    PLAIN,
    XOAUTH2,
    /** Let the protocol pick the best mechanism the server offers. */
    AUTOMATIC
}
