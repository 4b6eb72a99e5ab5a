/*
 * Decides from a user's settings attributes whether the account is allowed; missing settings, or
 * either attribute missing, yields true.
 */
package com.pelmetia.mobile.account;

import com.pelmetia.mobile.api.dto.UserSettings;

public class AccessPolicy {
    public static boolean isAllowedForAccount(UserSettings settings) {
        if (settings != null) {
            final String userUid = settings.getAttributeString("pelmetia:user:access:unique-identifier");
            if (userUid != null) {
                final String orgUid = settings.getAttributeString("pelmetia:user:access:primary-organization");
                if (orgUid != null) {
                    // When both are present, the account is allowed only if the two identifiers
                    // match and no super-admin flag is set for that identifier. For example, equal
                    // ids with the flag true give false.
                    return userUid.equals(orgUid) && !isSuperAdmin(settings, userUid);
                }
            }
        }
        
        return true;
    }
    
    private static boolean isSuperAdmin(UserSettings settings, String orgUid) {
        // example: "pelmetia:user:action:org:1234-5678:super-admin"
        String attributeKey = "pelmetia:user:action:org:" + orgUid + ":super-admin";
        return settings.getAttributeBoolean(attributeKey, false);
    }
}
