package com.melletix.k9.protocol.eas;

/**
 * Device-side settings an EAS account works with: the limits of the device policy and where a
 * provisioned policy is handed over.
 */
public interface EasSettings {
    /**
     * Largest number of messages one Sync may return; 0 means no limit.
     */
    int getMaxWindowSize();

    /**
     * Receives the policy the server sent during provisioning (only policies without unsupported
     * rules get here).
     *
     * @return true if the device already enforces it, false if the user has to act first
     */
    boolean setPolicy(Policy policy);
}
