/*
 * Reads and writes string values by key in a given SQLiteDatabase, for the migrations in this
 * package.
 */
package com.pelmetia.mobile.preferences.migrations

import android.database.sqlite.SQLiteDatabase

interface MigrationsHelper {
    fun getString(db: SQLiteDatabase, key: String): String?
    fun putString(db: SQLiteDatabase, key: String, value: String?)
    fun saveString(db: SQLiteDatabase, key: String, value: String?)
}
