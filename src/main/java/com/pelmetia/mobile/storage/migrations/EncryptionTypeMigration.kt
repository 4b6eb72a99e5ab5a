/*
 * Adds a nullable encryption_type column to messages and sets it to 'pelmetia' only where
 * contains_secure_messages is 1.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

internal object EncryptionTypeMigration {

    @JvmStatic
    fun addEncryptionType(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD encryption_type TEXT")
        db.execSQL("UPDATE messages SET encryption_type = 'pelmetia' WHERE contains_secure_messages = 1")
    }
}
