/*
 * Moves sync keys into the extra-values tables. Account keys come from preference storage under
 * names prefixed by the account UUID, and folder keys come from folders.sync_key. The extra-values
 * tables must already exist when migrate is called.
 */
package com.pelmetia.mobile.storage.migrations

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.MigrationsHelper

class SyncKeyMigration(private val database: SQLiteDatabase, private val migrationsHelper: MigrationsHelper) {

    fun migrate() {
        migrateAccountSyncKeys()
        migrateFolderSyncKeys()
    }

    private fun migrateAccountSyncKeys() {
        val account = migrationsHelper.account
        val accountUuid = account.uuid
        // For account UUID "abc", this reads the key "abc.foldersSyncKey"; a missing key gives
        // null.
        val foldersSyncKey = migrationsHelper.storage.getString("$accountUuid.foldersSyncKey", null)
        val policyKey = migrationsHelper.storage.getString("$accountUuid.policyKey", null)
        insertAccountValue("foldersSyncKey", foldersSyncKey)
        insertAccountValue("policyKey", policyKey)
    }

    private fun insertAccountValue(name: String, value: String?) {
        // Null values are skipped, so an account without a stored key gets no row.
        if (value != null) {
            val values = ContentValues().apply {
                put("name", name)
                put("value_text", value)
            }
            database.insert("account_extra_values", null, values)
        }
    }

    private fun migrateFolderSyncKeys() {
        // Only folders whose sync_key is not the string '0' are copied, which is the same value
        // every folder is reset to below.
        database.query("folders", arrayOf("id", "sync_key"), "sync_key != '0'", null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val folderId = cursor.getLong(0)
                val syncKey = cursor.getString(1)
                val values = ContentValues().apply {
                    put("folder_id", folderId)
                    put("name", "syncKey")
                    put("value_text", syncKey)
                }
                database.insert("folder_extra_values", null, values)
            }
        }

        // With no where clause, every folder row is reset to '0', including folders skipped above,
        // so the old column no longer holds keys.
        val values = ContentValues().apply {
            put("sync_key", "0")
        }
        database.update("folders", values, null, null)
    }
}
