/*
 * Adds one folder column; existing folders read its default until it is written.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/** Step 62: folders get their Exchange sync key (folders.sync_key, '0' = none yet). */
object Migration62 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        SchemaUpgrade.addColumn(db, "folders", "sync_key", "TEXT DEFAULT '0'")
    }
}
