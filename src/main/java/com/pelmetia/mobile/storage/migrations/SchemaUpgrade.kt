package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/**
 * Helpers for the schema steps whose databases may already have part of what a step adds: a
 * column is added only when the table lacks it.
 */
internal object SchemaUpgrade {

    fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(nameIndex), ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /** Adds [column] with [definition] (type and default) unless [table] already has it. */
    fun addColumn(db: SQLiteDatabase, table: String, column: String, definition: String): Boolean {
        if (hasColumn(db, table, column)) {
            return false
        }
        db.execSQL("ALTER TABLE $table ADD $column $definition")
        // Migration55 relies on true to fill a flag column only on its first add.
        return true
    }
}
