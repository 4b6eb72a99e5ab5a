/*
 * A single operation with no arguments and no result, which implementations provide.
 */
package com.melletix.k9.backend.eas;

/**
 * Locks the account until the user brings the device in line with a changed EAS policy.
 */
public interface EasSecurityLock {
    void enable();
}
