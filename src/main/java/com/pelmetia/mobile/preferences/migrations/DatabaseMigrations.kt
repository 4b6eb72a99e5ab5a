/*
 * Runs the settings migrations in a fixed order, each one only when the stored database version is
 * at or below that migration's number.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase

object DatabaseMigrations {

    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        // Example: version 3 runs PelmetiaFlagsMigration, CheckIntervalMigration and
        // AccountSettingsMigration; version 1 or lower runs all five; 6 or above runs none. The
        // version is not updated here.
        val oldVersion = db.version
        if (oldVersion <= FIRST_MIGRATION) {
            FirstMigration.migrate(db, migrationsHelper)
        }
        if (oldVersion <= FOLDER_NAME_MIGRATION) {
            FolderNameMigration(db, migrationsHelper).migrate()
        }
        if (oldVersion <= PELMETIA_MIGRATION) {
            PelmetiaFlagsMigration(db, migrationsHelper).migrate()
        }
        if (oldVersion <= CHECK_INTERVAL_MIGRATION) {
            CheckIntervalMigration(db, migrationsHelper).migrate()
        }
        if (oldVersion <= ACCOUNT_SETTINGS_MIGRATION) {
            AccountSettingsMigration(db, migrationsHelper).migrate()
        }
    }

    // If migration of settings is required, define new constants below and migrate upwards consecutively.
    private const val FIRST_MIGRATION = 1
    /**
     * Each constant is one above the previous, giving 1 to 5 in the same order as the calls above.
     */
    private const val FOLDER_NAME_MIGRATION = FIRST_MIGRATION + 1
    private const val PELMETIA_MIGRATION = FOLDER_NAME_MIGRATION + 1
    private const val CHECK_INTERVAL_MIGRATION = PELMETIA_MIGRATION + 1
    private const val ACCOUNT_SETTINGS_MIGRATION = CHECK_INTERVAL_MIGRATION + 1
}
