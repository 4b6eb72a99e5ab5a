/*
 * Adds a folder column, fills it, then gives it a unique index.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/**
 * Step 52: folders get their server id (folders.server_id, unique). Existing folders are known to
 * the server by their name.
 */
object Migration52 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        SchemaUpgrade.addColumn(db, "folders", "server_id", "TEXT")
        // Only NULL rows are filled, so a rerun keeps server ids that are already set.
        db.execSQL("UPDATE folders SET server_id = name WHERE server_id IS NULL")
        // Two folders with the same name make this fail, because their server_id values are then
        // equal.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS folder_server_id ON folders (server_id)")
    }
}
