/*
 * Adds three folder columns through SchemaUpgrade, which skips any column the table already has.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/** Step 53: folders get their role and visibility (type, local_only, visible). */
object Migration53 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        // Existing rows read the defaults, so every folder starts as 'regular', not local only,
        // and visible.
        SchemaUpgrade.addColumn(db, "folders", "type", "TEXT DEFAULT 'regular'")
        SchemaUpgrade.addColumn(db, "folders", "local_only", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "folders", "visible", "INTEGER DEFAULT 1")
    }
}
