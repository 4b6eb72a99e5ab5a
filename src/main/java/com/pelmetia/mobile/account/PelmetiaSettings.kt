/*
 * Holds one account's flags as a value, keyed by accountUuid. AccountSetupChecker loads it through
 * the repository and reads isPelmetiaActivated to decide whether provisioning is needed.
 */
package com.pelmetia.mobile.account

data class PelmetiaSettings(
    val accountUuid: String,
    val isShowAllContainingSecureMessageAsSecure: Boolean,
    val isGoogleAccount: Boolean,
    val isForceProvisionCommand: Boolean,
    val appId: String?,
    val isPelmetiaActivated: Boolean,
    val isViewSecureEmailOnly: Boolean,
    val isSendUsageFeedback: Boolean,
    val isNotifySecureMessagesOnly: Boolean,
    val isSecurityLock: Boolean,
    val isGoogleSyncDeleteEmailAsTrash: Boolean,
) {
    /**
     * Empty companion so extensions can be declared on PelmetiaSettings.Companion.
     */
    companion object
}
