/*
 * A single CREATE TABLE statement; IF NOT EXISTS makes running it against an existing table change
 * nothing.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase
import com.pelmetia.mobile.preferences.PreferencesImpl

/**
 * First settings step: creates the key/value table every later step reads and writes. A new
 * settings database (version 0) starts here.
 */
object FirstMigration {
    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        // ON CONFLICT REPLACE: inserting a stored key replaces its row, so each key keeps one
        // value.
        db.execSQL("CREATE TABLE IF NOT EXISTS ${PreferencesImpl.TABLE} " +
                "(${PreferencesImpl.KEY} TEXT PRIMARY KEY ON CONFLICT REPLACE, ${PreferencesImpl.VALUE} TEXT)")
    }
}
