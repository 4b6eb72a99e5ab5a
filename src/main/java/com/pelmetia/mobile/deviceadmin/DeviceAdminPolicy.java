/*
 * Implements the EAS DevicePolicy. setPolicy stores the server's policy as JSON and pushes it to
 * DevicePolicyManager, and the is... checks tell callers what the user still has to do. Every push
 * goes through refresh, which does nothing until PolicyAdmin is an active device administrator.
 * The order is therefore setPolicy, then the user activates the admin, then
 * setDeviceAdminRequested or refresh. The constructor reloads the stored JSON, and reset deletes
 * it and gives up admin rights. Methods that read or change the held policy are synchronized on
 * the instance.
 */
package com.pelmetia.mobile.deviceadmin;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.melletix.k9.protocol.eas.DevicePolicy;
import com.melletix.k9.protocol.eas.Policy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the security policy an Exchange server sent and checks and enforces it on the device
 * through DevicePolicyManager, with PolicyAdmin as the device administrator: admin active,
 * password quality and length, failed attempts, screen lock time, camera, storage encryption.
 * The policy is kept in the SharedPreferences file "device_policy" so it survives restarts.
 */
public class DeviceAdminPolicy implements DevicePolicy {
    private static final String PREFERENCES_NAME = "device_policy";
    private static final String KEY_POLICY = "policy";

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final KeyguardManager keyguardManager;
    private final ComponentName adminComponent;
    private final SharedPreferences preferences;
    private Policy policy;

    public DeviceAdminPolicy(Context context) {
        // The application context is used when there is one, so this object keeps no activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        this.adminComponent = new ComponentName(this.context, PolicyAdmin.class);
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null when nothing is stored or the stored JSON cannot be read; getPolicy then reports an
        // empty policy.
        this.policy = loadPolicy();
    }

    /** Devices set no limit of their own on the messages one Sync returns. */
    @Override
    public int getMaxWindowSize() {
        return 0;
    }

    /**
     * Keeps the policy the server sent, and applies it at once when the admin is already active.
     *
     * @return true if the device already meets it, false if the user has to act first
     */
    @Override
    public synchronized boolean setPolicy(Policy policy) {
        this.policy = policy;
        // Saved before refresh, so the policy is reloaded after a restart even if applying it
        // fails.
        preferences.edit().putString(KEY_POLICY, policy.toJson().toString()).apply();
        refresh();
        // Evaluated after refresh. A policy with no rules, or an active admin with a compliant
        // password and no pending encryption, gives true. With the admin inactive, any rule gives
        // false.
        return !isPolicyRequired();
    }

    /** The policy held, or an empty one (no rules) when the server sent none. */
    public synchronized Policy getPolicy() {
        return policy != null ? policy : new Policy();
    }

    /** True when the held policy has rules the device does not meet yet. */
    public synchronized boolean isPolicyRequired() {
        // Example: a policy that only disables the camera, with the admin active. needsAdmin is
        // true, isPasswordCompliant is true (mode none, length 0) and isEncryptionRequired is
        // false, so the result is false. The same policy with the admin inactive gives true.
        return needsAdmin(getPolicy()) && !(isAdminEnabled() && isPasswordCompliant() && !isEncryptionRequired());
    }

    /** True when the device administrator must be (re)activated to enforce the held policy. */
    public boolean isDeviceAdminRequired() {
        return isPolicyRequired();
    }

    /** The user activated the device administrator: enforce the held policy now. */
    public void setDeviceAdminRequested() {
        // Does nothing while the admin is still inactive, because refresh checks that first.
        refresh();
    }

    /** Applies the held policy to the device again (after the user changed security settings). */
    public synchronized void refresh() {
        // DevicePolicyManager setters throw SecurityException without an active admin. Returning
        // here keeps the stored policy, which a later refresh applies.
        if (!isAdminEnabled()) {
            return;
        }
        Policy current = getPolicy();
        // Every rule is written each time, so values the new policy lowers to 0 or false replace
        // earlier stricter ones. DevicePolicyManager reads 0 as no limit for length, failed
        // attempts and lock time.
        devicePolicyManager.setPasswordQuality(adminComponent, passwordQuality(current));
        devicePolicyManager.setPasswordMinimumLength(adminComponent, current.passwordMinLength);
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, current.passwordMaxFails);
        // maxScreenLockTime is in seconds and the manager takes milliseconds, so 300 becomes
        // 300000. The 1000L makes the product a long, which keeps large values from overflowing
        // int.
        devicePolicyManager.setMaximumTimeToLock(adminComponent, current.maxScreenLockTime * 1000L);
        devicePolicyManager.setCameraDisabled(adminComponent, current.dontAllowCamera);
        // Encryption is only ever switched on here. A policy without it leaves any earlier request
        // in place.
        if (current.requireEncryption) {
            devicePolicyManager.setStorageEncryption(adminComponent, true);
        }
    }

    public boolean isAdminEnabled() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /** True when the device password meets the held policy (always, if it asks for none). */
    public synchronized boolean isPasswordCompliant() {
        Policy current = getPolicy();
        // A policy with no password mode and no minimum length asks nothing of the password, so it
        // passes even without an admin.
        if (current.passwordMode == Policy.PASSWORD_MODE_NONE && current.passwordMinLength == 0) {
            return true;
        }
        // isActivePasswordSufficient needs the active admin, so the admin is checked first; a
        // policy with password rules and no admin gives false.
        return isAdminEnabled() && devicePolicyManager.isActivePasswordSufficient();
    }

    public boolean isPasswordSet() {
        return isPasswordCompliant();
    }

    /** True while the held policy asks for storage encryption the device does not have yet. */
    public synchronized boolean isEncryptionRequired() {
        if (!getPolicy().requireEncryption) {
            return false;
        }
        // Read live from the device on every call, not from the stored policy.
        int status = devicePolicyManager.getStorageEncryptionStatus();
        // Any active status counts: default key, per user, or user key. Inactive, activating and
        // unsupported statuses all leave encryption still required.
        return status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                && status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                && status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    /** Asks the device to encrypt its storage; needs the active administrator. */
    public void enableEncryption() {
        // Without the active admin the request is skipped, and the caller gets no error.
        if (isAdminEnabled()) {
            devicePolicyManager.setStorageEncryption(adminComponent, true);
        }
    }

    /** A PIN, pattern or password protects the device. */
    public boolean isPinSet() {
        // isDeviceSecure exists from API 23 (M); older releases only offer isKeyguardSecure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        }
        return keyguardManager.isKeyguardSecure();
    }

    /** The device lock meets the held password rules. */
    public boolean isPasswordProtected() {
        return isPinSet() && isPasswordCompliant();
    }

    public boolean isScreenLockEnabled() {
        // Unlike isPinSet, this uses isKeyguardSecure on every API level.
        return keyguardManager.isKeyguardSecure();
    }

    /** Gives up device administration. */
    public void removeAdmin() {
        if (isAdminEnabled()) {
            // The system removes the admin asynchronously, so isAdminEnabled can still return true
            // right after this call.
            devicePolicyManager.removeActiveAdmin(adminComponent);
        }
    }

    /** Forgets the policy (setup did not complete) and gives up device administration. */
    public synchronized void reset() {
        // The field is cleared first, so getPolicy returns the empty policy at once; admin rights
        // are dropped last.
        policy = null;
        preferences.edit().remove(KEY_POLICY).apply();
        removeAdmin();
    }

    private static boolean needsAdmin(Policy policy) {
        // Any single rule is enough. For example, a policy with only maxScreenLockTime 60 needs
        // the admin, while mode none with zeros and no flags does not.
        return policy.passwordMode != Policy.PASSWORD_MODE_NONE
                || policy.passwordMinLength > 0
                || policy.passwordMaxFails > 0
                || policy.maxScreenLockTime > 0
                || policy.requireEncryption
                || policy.dontAllowCamera;
    }

    private static int passwordQuality(Policy policy) {
        // Simple asks only that some PIN, pattern or password exist, and strong asks for letters
        // and digits. Every other mode, including none, maps to unspecified, which sets no quality
        // rule.
        switch (policy.passwordMode) {
            case Policy.PASSWORD_MODE_STRONG:
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            case Policy.PASSWORD_MODE_SIMPLE:
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            default:
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }

    private Policy loadPolicy() {
        // Fields are read one by one with defaults, so a missing field becomes none, 0 or false
        // instead of failing.
        String json = preferences.getString(KEY_POLICY, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Policy loaded = new Policy();
            loaded.passwordMode = object.optInt("passwordMode", Policy.PASSWORD_MODE_NONE);
            loaded.passwordMinLength = object.optInt("passwordMinLength");
            loaded.passwordMaxFails = object.optInt("passwordMaxFails");
            loaded.maxScreenLockTime = object.optInt("maxScreenLockTime");
            loaded.requireEncryption = object.optBoolean("requireEncryption");
            loaded.dontAllowCamera = object.optBoolean("dontAllowCamera");
            JSONArray unsupported = object.optJSONArray("unsupportedPolicies");
            if (unsupported != null) {
                for (int i = 0; i < unsupported.length(); i++) {
                    try {
                        // Each name must match an enum constant exactly. An unknown name throws
                        // IllegalArgumentException, and only that name is dropped.
                        loaded.unsupportedPolicies.add(Policy.Unsupported.valueOf(unsupported.getString(i)));
                    } catch (IllegalArgumentException ignored) {
                        // a rule this version no longer knows
                    }
                }
            }
            return loaded;
        } catch (JSONException e) {
            // Malformed JSON is treated like no stored policy until setPolicy writes a new one.
            return null;
        }
    }
}
