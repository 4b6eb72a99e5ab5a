/*
 * Moves per-account Pelmetia flags out of the key-value preference store into
 * PelmetiaSettingsRepository during preference migration. migrate reads the comma-separated
 * accountUuids value and does nothing when it is missing or empty. Otherwise it builds and saves
 * one PelmetiaSettings per uuid. The repository is obtained lazily from Koin, so Koin must already
 * hold a PelmetiaSettingsRepository when migrate reaches its first account.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase
import com.pelmetia.mobile.account.PelmetiaSettings
import com.pelmetia.mobile.account.PelmetiaSettingsRepository
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AccountSettingsMigration(private val database: SQLiteDatabase,
                               private val migrationsHelper: MigrationsHelper) : KoinComponent {

    private val pelmetiaSettingsRepository: PelmetiaSettingsRepository by inject()

    /**
     * Copies each account's Pelmetia settings from preference keys into PelmetiaSettingsRepository,
     * one saved PelmetiaSettings per account listed in accountUuids.
     */
    fun migrate() {
        val uuidsKey = "accountUuids"
        val uuidsString = migrationsHelper.getString(database, uuidsKey)

        if (uuidsString.isNullOrEmpty()) {
            return
        }

        // Example: "a1,b2" yields the uuids a1 and b2; no whitespace is trimmed, so " b2" would
        // stay as written.
        val accountUuids = uuidsString.split(",")
        for (accountUuid in accountUuids) {
            migrateAccountSettings(accountUuid)
        }
    }

    private fun migrateAccountSettings(accountUuid: String) {
        // appId is passed on as read, including null when the key is absent.
        val appId = migrationsHelper.getString(database, "$accountUuid.pelmetiaAppId")
        // Each boolean is true only for the exact stored string "true"; a missing key (null),
        // "True" or "1" all give false.
        val pelmetiaActivated = migrationsHelper.getString(database, "$accountUuid.pelmetiaActivated") == "true"
        val notifySecureOnly = migrationsHelper.getString(database, "$accountUuid.notifySecureOnly") == "true"
        val sendFeedback = migrationsHelper.getString(database, "$accountUuid.sendFeedbackUsage") == "true"
        val showAllContainingAsSecure = migrationsHelper.getString(database, "$accountUuid.showAllContainingSecureMessageAsSecure") == "true"
        val isGoogleAccount = migrationsHelper.getString(database, "$accountUuid.isGoogleAccount") == "true"
        val forceProvisionCommand = migrationsHelper.getString(database, "$accountUuid.forceProvisionCommand") == "true"
        val viewSecureEmailOnly = migrationsHelper.getString(database, "viewSecureEmailOnly") == "true"
        val securityLock = migrationsHelper.getString(database, "$accountUuid.securityLock") == "true"
        val googleSyncDeleteAsTrash = migrationsHelper.getString(database, "$accountUuid.googleSyncDeleteEmailAsTrash") == "true"

        val settings = PelmetiaSettings(accountUuid = accountUuid,
                isShowAllContainingSecureMessageAsSecure = showAllContainingAsSecure,
                isGoogleAccount = isGoogleAccount,
                isForceProvisionCommand = forceProvisionCommand,
                appId = appId,
                isPelmetiaActivated = pelmetiaActivated,
                isViewSecureEmailOnly = viewSecureEmailOnly,
                isSendUsageFeedback = sendFeedback,
                isNotifySecureMessagesOnly = notifySecureOnly,
                isSecurityLock = securityLock,
                isGoogleSyncDeleteEmailAsTrash = googleSyncDeleteAsTrash)

        // One save per account; nothing here removes the old preference keys.
        pelmetiaSettingsRepository.saveSettings(settings)
    }
}
