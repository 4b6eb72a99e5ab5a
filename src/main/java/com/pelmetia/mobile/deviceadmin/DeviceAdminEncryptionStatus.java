package com.pelmetia.mobile.deviceadmin;

import android.app.admin.DevicePolicyManager;
import android.os.Build;

/**
 * Retrieves the encryption state of the device
 */
public class DeviceAdminEncryptionStatus implements DeviceSecurityStatus {

    /**
     * Admin and lock-screen queries are delegated here. Only the storage encryption state is read
     * from devicePolicyManager.
     */
    private final DeviceAdminPolicy adminPolicy;
    private final DevicePolicyManager devicePolicyManager;

    /**
     * Creates a device admin encryption status
     *
     * @param adminPolicy the device admin policy the admin and lock-screen queries go to
     * @param devicePolicyManager provides access to the device security manager
     */
    DeviceAdminEncryptionStatus(DeviceAdminPolicy adminPolicy, DevicePolicyManager devicePolicyManager) {
        this.adminPolicy = adminPolicy;
        this.devicePolicyManager = devicePolicyManager;
    }

    /**
     * Checks if there is an active administrator
     */
    @Override
    public boolean isAdminEnabled() {
        return adminPolicy.isAdminEnabled();
    }

    /**
     * Checks if a PIN code is set
     */
    @Override
    public boolean isPinSet() {
        return adminPolicy.isPinSet();
    }

    /**
     * Checks if the device is password protected
     */
    @Override
    public boolean isPasswordProtected() {
        return adminPolicy.isPasswordProtected();
    }

    /**
     * Checks if the screen lock is enabled
     */
    @Override
    public boolean isScreenLockEnabled() {
        return adminPolicy.isScreenLockEnabled();
    }

    /**
     * Retrieves encryption status from device encryption manager
     */
    @Override
    public DeviceEncryptionState getEncryptionState() {
        DeviceEncryptionState status;
        // Every platform status maps to exactly one state, and unknown values fall back to
        // UNSUPPORTED.
        switch (devicePolicyManager.getStorageEncryptionStatus()) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                status = DeviceEncryptionState.UNSUPPORTED;
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                // Below Android M (API 23), an inactive status is reported as MAYBE_INACTIVE
                // instead of INACTIVE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    status = DeviceEncryptionState.MAYBE_INACTIVE;
                } else {
                    status = DeviceEncryptionState.INACTIVE;
                }
                break;
            // ACTIVATING falls through to ACTIVE, so callers cannot tell encryption in progress
            // from finished encryption.
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                status = DeviceEncryptionState.ACTIVE;
                break;
            // Kept apart from ACTIVE so callers can tell default-key encryption from the other
            // active states.
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                status = DeviceEncryptionState.ACTIVE_BUT_USING_DEFAULT_KEY;
                break;
            default:
                status = DeviceEncryptionState.UNSUPPORTED;
                break;
        }
        return status;
    }

    /**
     * Enables encryption through the admin context holder.
     */
    @Override
    public void enableEncryption() {
        adminPolicy.enableEncryption();
    }
}
