/*
 * Creates key-value tables for account-level and per-folder extra values, where each row holds a
 * text or an integer value. A trigger deletes a folder's values before that folder row is deleted.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

internal object ExtraValuesMigration {
    @JvmStatic
    fun createTables(db: SQLiteDatabase) {
        // Account values are keyed by name alone, so each name can appear once per database.
        db.execSQL("CREATE TABLE account_extra_values (name TEXT NOT NULL PRIMARY KEY, value_text TEXT, value_integer INTEGER )")
        db.execSQL("CREATE TABLE folder_extra_values (folder_id INTEGER NOT NULL, name TEXT NOT NULL, value_text TEXT, " +
                "value_integer INTEGER, PRIMARY KEY (folder_id, name))")
        db.execSQL("CREATE TRIGGER delete_folder_extra_values BEFORE DELETE ON folders " +
                "BEGIN DELETE FROM folder_extra_values WHERE old.id = folder_id; END;")
    }
}
