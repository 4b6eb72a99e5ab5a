/*
 * Gives LockableDatabase the schema version the message database must reach, and sends any upgrade
 * to DatabaseMigrations together with the MigrationsHelper passed at construction.
 */
package com.pelmetia.mobile.storage

import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.LockableDatabase
import com.melletix.k9.mailstore.MigrationsHelper
import com.pelmetia.mobile.storage.migrations.DatabaseMigrations

/**
 * The message database schema at version 69. A new database is created at that version with the
 * current tables; an older one is brought up to it by the steps in DatabaseMigrations.
 */
class StorageSchemaDefinition(private val migrationsHelper: MigrationsHelper) : LockableDatabase.SchemaDefinition {

    override fun getVersion(): Int = VERSION

    override fun doDbUpgrade(db: SQLiteDatabase) {
        // The helper reaches the steps that need account data, such as the folder roles, the
        // outbox and the display count.
        DatabaseMigrations.migrate(db, migrationsHelper)
    }

    companion object {
        const val VERSION = 69
    }
}
