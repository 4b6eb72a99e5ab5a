/*
 * For each UUID in the comma-separated accountUuids setting and each of the eight flag names,
 * reads key "<uuid>.<flag>" and saves "false" only when that read returns null, so a second run
 * writes nothing. All reads and writes go through migrationsHelper on the given database.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase

/**
 * Settings step 3: gives every account listed in accountUuids its app-specific flags, written as
 * "false" where the key is absent (the value later steps read an absent key as). Flags already
 * stored are left as they are.
 */
class PelmetiaFlagsMigration(private val database: SQLiteDatabase,
                     private val migrationsHelper: MigrationsHelper) {

    fun migrate() {
        val uuidsString = migrationsHelper.getString(database, "accountUuids")
        // Without the isEmpty check an empty string would split into one empty UUID and write keys
        // such as ".pelmetiaActivated".
        if (uuidsString == null || uuidsString.isEmpty()) {
            return
        }

        // Parts are not trimmed: "a, b" yields the UUID " b".
        for (accountUuid in uuidsString.split(",")) {
            for (flag in ACCOUNT_FLAGS) {
                val key = "$accountUuid.$flag"
                if (migrationsHelper.getString(database, key) == null) {
                    migrationsHelper.saveString(database, key, "false")
                }
            }
        }
    }

    companion object {
        private val ACCOUNT_FLAGS = listOf(
            "pelmetiaActivated",
            "notifySecureOnly",
            "sendFeedbackUsage",
            "showAllContainingSecureMessageAsSecure",
            "isGoogleAccount",
            "forceProvisionCommand",
            "securityLock",
            "googleSyncDeleteEmailAsTrash"
        )
    }
}
