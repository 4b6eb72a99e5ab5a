/*
 * Outcomes a secure send reports: one success and seven failure kinds.
 */
package com.pelmetia.mobile.secure;

public enum SecureSendResultCode {
    SUCCESS,
    NETWORK_ERROR,
    POLICY_ERROR,
    CKS_ERROR,
    REST_ERROR,
    ENCRYPTION_ERROR,
    AUTHORIZATION_ERROR,
    UNKNOWN_ERROR
}
