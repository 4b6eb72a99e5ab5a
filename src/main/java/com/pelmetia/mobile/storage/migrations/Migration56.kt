/*
 * Adds nine messages columns through SchemaUpgrade; each call does nothing for a column the table
 * already has.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/** Step 56: messages get the remaining content and preview columns of the schema at 69. */
object Migration56 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        // LocalStoreMigration filters on this column, so this step has to run before it; existing
        // rows read 0.
        SchemaUpgrade.addColumn(db, "messages", "empty", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "messages", "reply_to_list", "TEXT")
        SchemaUpgrade.addColumn(db, "messages", "attachment_count", "INTEGER")
        SchemaUpgrade.addColumn(db, "messages", "internal_date", "INTEGER")
        SchemaUpgrade.addColumn(db, "messages", "message_id", "TEXT")
        // Existing rows get preview_type 'none' and a NULL preview.
        SchemaUpgrade.addColumn(db, "messages", "preview_type", "TEXT DEFAULT 'none'")
        SchemaUpgrade.addColumn(db, "messages", "preview", "TEXT")
        SchemaUpgrade.addColumn(db, "messages", "mime_type", "TEXT")
        SchemaUpgrade.addColumn(db, "messages", "normalized_subject_hash", "INTEGER")
    }
}
