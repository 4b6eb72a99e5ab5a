/*
 * Storage encryption states; MAYBE_INACTIVE covers inactive reports before Android M.
 */
package com.pelmetia.mobile.deviceadmin;

public enum DeviceEncryptionState {
    UNSUPPORTED, INACTIVE, MAYBE_INACTIVE, ACTIVE_BUT_USING_DEFAULT_KEY, ACTIVE;
}
