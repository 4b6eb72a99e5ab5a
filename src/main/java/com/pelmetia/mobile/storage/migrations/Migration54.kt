/*
 * Adds twelve folder columns one at a time through SchemaUpgrade. Each column is skipped when it
 * already exists, so a database that has some of them still upgrades without error.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/** Step 54: folders get the remaining state and class columns of the schema at 69. */
object Migration54 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        // Columns without a DEFAULT read as NULL on existing rows; Migration66 later fills
        // visible_limit wherever it is NULL.
        SchemaUpgrade.addColumn(db, "folders", "last_updated", "INTEGER")
        // The counters start at 0 here, and LocalStoreMigration recomputes them from the messages.
        SchemaUpgrade.addColumn(db, "folders", "unread_count", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "folders", "visible_limit", "INTEGER")
        SchemaUpgrade.addColumn(db, "folders", "status", "TEXT")
        SchemaUpgrade.addColumn(db, "folders", "flagged_count", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "folders", "integrate", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "folders", "top_group", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "folders", "poll_class", "TEXT")
        SchemaUpgrade.addColumn(db, "folders", "push_class", "TEXT")
        SchemaUpgrade.addColumn(db, "folders", "display_class", "TEXT")
        SchemaUpgrade.addColumn(db, "folders", "notify_class", "TEXT DEFAULT 'INHERITED'")
        SchemaUpgrade.addColumn(db, "folders", "more_messages", "TEXT DEFAULT 'unknown'")
    }
}
