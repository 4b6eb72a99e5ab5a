/*
 * Raises any account's automatic check interval below 15 minutes to 15, for each uuid listed in
 * accountUuids.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase

class CheckIntervalMigration(private val database: SQLiteDatabase,
                             private val migrationsHelper: MigrationsHelper) {

    fun migrate() {
        val uuidsKey = "accountUuids"
        val uuidsString = migrationsHelper.getString(database, uuidsKey)

        if (uuidsString == null || uuidsString.isEmpty()) {
            return
        }

        val accountUuids = uuidsString.split(",")
        for (accountUuid in accountUuids) {
            migrateCheckInterval(accountUuid)
        }
    }

    private fun migrateCheckInterval(accountUuid: String) {
        val key = "$accountUuid.automaticCheckIntervalMinutes"
        val value = migrationsHelper.getString(database, key)
        val intervalMinutes = value?.toIntOrNull()
        // Example: "5" becomes "15", but "-1", "15", "60", non-numeric text and a missing key are
        // left unchanged, since only 0 to 14 match.
        if (intervalMinutes != null && intervalMinutes > -1 && intervalMinutes < 15) {
            migrationsHelper.putString(database, key, 15.toString())
        }
    }
}
