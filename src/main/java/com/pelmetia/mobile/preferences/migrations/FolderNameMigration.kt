/*
 * Clears six per-account folder-name preferences whose stored value is the "-NONE-" marker, for
 * each uuid listed in accountUuids.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase

class FolderNameMigration(private val database: SQLiteDatabase,
                          private val migrationsHelper: MigrationsHelper) {

    fun migrate() {
        val uuidsKey = "accountUuids"
        val uuidsString = migrationsHelper.getString(database, uuidsKey)

        if (uuidsString == null || uuidsString.isEmpty()) {
            return
        }

        // Example: "a1,b2" checks twelve keys, six per account.
        val uuids = uuidsString.split(",")
        for (uuid in uuids) {
            migrateFolderNames(uuid)
        }
    }

    private fun migrateFolderNames(uuid: String) {
        clearNoneFolder("$uuid.archiveFolderName")
        clearNoneFolder("$uuid.autoExpandFolderName")
        clearNoneFolder("$uuid.draftsFolderName")
        clearNoneFolder("$uuid.sentFolderName")
        clearNoneFolder("$uuid.spamFolderName")
        clearNoneFolder("$uuid.trashFolderName")
    }

    private fun clearNoneFolder(key: String) {
        val value = migrationsHelper.getString(database, key)
        // Only an exact "-NONE-" match is cleared by writing null; real folder names, other text
        // and absent keys are left as they are.
        if ("-NONE-" == value) {
            migrationsHelper.putString(database, key, null)
        }
    }
}
