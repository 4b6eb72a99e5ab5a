/*
 * Removes the folder_name index; IF EXISTS keeps the statement from failing when the index is
 * absent.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

class DropFolderNameIndex(private val database: SQLiteDatabase) {

    fun dropFolderNameIndex() {
        database.execSQL("DROP INDEX IF EXISTS folder_name")
    }
}
