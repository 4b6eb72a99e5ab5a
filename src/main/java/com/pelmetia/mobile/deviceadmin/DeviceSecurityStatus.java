/*
 * Contract for querying admin, PIN, password and screen-lock state, reading storage encryption
 * state, and requesting encryption.
 */
package com.pelmetia.mobile.deviceadmin;

/**
 * Remote security capabilities of the device
 */
public interface DeviceSecurityStatus {

    boolean isAdminEnabled();

    boolean isPinSet();

    boolean isPasswordProtected();

    boolean isScreenLockEnabled();

    DeviceEncryptionState getEncryptionState();

    void enableEncryption();
}
