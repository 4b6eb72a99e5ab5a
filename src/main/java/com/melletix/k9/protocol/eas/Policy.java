/*
 * Holds the device rules parsed from a provisioning response as public mutable fields and writes
 * them to JSON with toJson. ProvisionOperation may add entries to unsupportedPolicies after
 * parsing, and a non-empty set makes it refuse the policy.
 */
package com.melletix.k9.protocol.eas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.Set;

/**
 * Device policy from an EAS provisioning document: the rules the device must enforce, and the
 * rules it cannot enforce at all (unsupportedPolicies).
 */
public class Policy {
    public static final int PASSWORD_MODE_NONE = 0;
    public static final int PASSWORD_MODE_SIMPLE = 1;
    public static final int PASSWORD_MODE_STRONG = 2;

    /**
     * Provisioning rules this device cannot enforce.
     */
    public enum Unsupported {
        /**
         * EnumSet iterates in declaration order, so toJson writes names in this order. Renaming a
         * constant changes the stored JSON string.
         */
        ALLOW_STORAGE_CARD,
        ALLOW_UNSIGNED_APPLICATIONS,
        ALLOW_UNSIGNED_INSTALLATION_PACKAGES,
        ALLOW_WIFI,
        ALLOW_TEXT_MESSAGING,
        ALLOW_POP_IMAP_EMAIL,
        ALLOW_IRDA,
        ALLOW_HTML_EMAIL,
        ALLOW_BROWSER,
        ALLOW_CONSUMER_EMAIL,
        ALLOW_INTERNET_SHARING,
        ALLOW_BLUETOOTH,
        REQUIRE_DEVICE_ENCRYPTION,
        REQUIRE_SDCARD_ENCRYPTION,
        REQUIRE_MANUAL_SYNC_WHEN_ROAMING,
        REQUIRE_SMIME_SUPPORT,
        UNAPPROVED_IN_ROM_APPLICATION_LIST,
        APPROVED_APPLICATION_LIST,
        MAX_EMAIL_BODY_TRUNCATION_SIZE,
        MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE
    }

    /** PASSWORD_MODE_NONE, _SIMPLE or _STRONG (alphanumeric). */
    public int passwordMode = PASSWORD_MODE_NONE;
    public int passwordMinLength;
    /** Failed unlock attempts before the device is wiped; 0 = no limit. */
    public int passwordMaxFails;
    /** Seconds of inactivity before the device locks; 0 = no limit. */
    public int maxScreenLockTime;
    /**
     * ProvisionOperation adds REQUIRE_DEVICE_ENCRYPTION to unsupportedPolicies when this is set
     * and the device reports encryption as unsupported.
     */
    public boolean requireEncryption;
    public boolean dontAllowCamera;
    /**
     * Starts empty and stays modifiable, since ProvisionOperation adds to it.
     */
    public Set<Unsupported> unsupportedPolicies = EnumSet.noneOf(Unsupported.class);

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("passwordMode", passwordMode);
            json.put("passwordMinLength", passwordMinLength);
            json.put("passwordMaxFails", passwordMaxFails);
            json.put("maxScreenLockTime", maxScreenLockTime);
            json.put("requireEncryption", requireEncryption);
            json.put("dontAllowCamera", dontAllowCamera);
            JSONArray unsupported = new JSONArray();
            for (Unsupported item : unsupportedPolicies) {
                unsupported.put(item.name());
            }
            json.put("unsupportedPolicies", unsupported);
        } catch (JSONException e) {
            // All keys are literals and the values are ints, booleans or an array, so put is not
            // expected to fail here. The checked exception is rethrown unchecked instead of being
            // declared.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
