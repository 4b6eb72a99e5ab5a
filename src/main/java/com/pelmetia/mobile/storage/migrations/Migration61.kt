/*
 * Adds three messages columns. On rows already stored, the two flags read 0 and policy_uuid reads
 * NULL.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/**
 * Step 61: messages get the secure e-mail columns written by SecureEmailEncryptionExtractor
 * (tdf_secure_message, contains_secure_messages, policy_uuid).
 */
object Migration61 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        // SchemaUpgrade skips columns that already exist, so a rerun adds nothing.
        SchemaUpgrade.addColumn(db, "messages", "tdf_secure_message", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "messages", "contains_secure_messages", "INTEGER DEFAULT 0")
        SchemaUpgrade.addColumn(db, "messages", "policy_uuid", "TEXT")
    }
}
