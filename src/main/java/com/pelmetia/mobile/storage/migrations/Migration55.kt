/*
 * For each of four flags, adds a messages column and fills it from the flags text, but only when
 * the column was newly added.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/**
 * Step 55: the read, flagged, answered and forwarded states get columns of their own, filled from
 * the comma separated flags text of each message.
 */
object Migration55 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        addFlagColumn(db, "read", "SEEN")
        addFlagColumn(db, "flagged", "FLAGGED")
        addFlagColumn(db, "answered", "ANSWERED")
        addFlagColumn(db, "forwarded", "FORWARDED")
    }

    private fun addFlagColumn(db: SQLiteDatabase, column: String, flag: String) {
        // When the column already exists the fill is skipped, so a rerun leaves its values as they
        // are.
        if (SchemaUpgrade.addColumn(db, "messages", column, "INTEGER DEFAULT 0")) {
            // Wrapping both sides in commas matches whole entries. For example, flags 'SEEN,OTHER'
            // becomes ',SEEN,OTHER,' and matches '%,SEEN,%'. NULL flags never match and stay 0.
            db.execSQL(
                "UPDATE messages SET $column = 1 WHERE (',' || flags || ',') LIKE ?",
                arrayOf<Any>("%,$flag,%")
            )
        }
    }
}
