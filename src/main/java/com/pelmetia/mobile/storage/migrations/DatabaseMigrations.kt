/*
 * Upgrades the SQLite schema step by step, starting from the version stored in the database file.
 * Each step runs only when the stored version is below that step's number, and steps run in
 * ascending order. For example, a database at version 55 applies steps 56 through 69, once each
 * and in sequence. The version-60 step also turns on a local-store migration.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.MigrationsHelper

object DatabaseMigrations {
    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        // The version is read once into a val, so every check compares against the starting
        // version, whatever the steps do to the database.
        val oldVersion = db.version
        // Only the version-60 step sets this, so databases already at 60 or later never run the
        // local-store migration.
        var migrateLocalStore = false

        if (oldVersion < 51) {
            Migration51.migrate(db)
        }

        if (oldVersion < 52) {
            Migration52.migrate(db)
        }

        if (oldVersion < 53) {
            Migration53.migrate(db)
        }

        if (oldVersion < 54) {
            Migration54.migrate(db)
        }

        if (oldVersion < 55) {
            Migration55.migrate(db)
        }

        if (oldVersion < 56) {
            Migration56.migrate(db)
        }
        if (oldVersion < 57) {
            Migration57.migrate(db, migrationsHelper)
        }

        if (oldVersion < 58) {
            Migration58.migrate(db, migrationsHelper)
        }

        if (oldVersion < 59) {
            Migration59.migrate(db)
        }

        if (oldVersion < 60) {
            Migration60.migrate(db)
            migrateLocalStore = true
        }

        if (oldVersion < 61) {
            Migration61.migrate(db)
        }

        if (oldVersion < 62) {
            Migration62.migrate(db)
        }

        // This creates the extra-values tables that the version-68 step writes sync keys into, so
        // it must run before that step.
        if (oldVersion < 63) {
            ExtraValuesMigration.createTables(db)
        }

        if (oldVersion < 64) {
            Migration64.migrate(db, migrationsHelper)
        }

        // This backfills encryption_type from contains_secure_messages, so it depends on that
        // column existing when it runs.
        if (oldVersion < 65) {
            EncryptionTypeMigration.addEncryptionType(db)
        }

        if (oldVersion < 66) {
            Migration66.migrate(db, migrationsHelper)
        }

        if (oldVersion < 67) {
            DropFolderNameIndex(db).dropFolderNameIndex()
        }

        if (oldVersion < 68) {
            SyncKeyMigration(db, migrationsHelper).migrate()
        }

        if (oldVersion < 69) {
            OutboxIndexMigration(db).createOutboxIndex()
        }

        // The local store is migrated only after all schema changes are in place
        if (migrateLocalStore) {
            migrateLocalStore(db, migrationsHelper)
        }
    }

    private fun migrateLocalStore(database: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        val localStore = migrationsHelper.localStore
        LocalStoreMigration(localStore, database).migrate()
    }
}
