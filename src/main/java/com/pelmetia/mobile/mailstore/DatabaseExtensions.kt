/*
 * Adds extension functions on LockableDatabase for raw queries, single integer reads and integer
 * column updates. Each one wraps its SQL work in a DbCallback passed to execute, always with false
 * as the first argument.
 */
package com.pelmetia.mobile.mailstore

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.LockableDatabase

fun <T> LockableDatabase.query(sql: String, selectionArgs: Array<String>, block: (Cursor) -> T): T {
    return this.execute(false, object : LockableDatabase.DbCallback<T> {
        override fun doDbWork(database: SQLiteDatabase): T {
            // use closes the cursor once block returns, so block must copy out what it needs
            // rather than return the cursor.
            return database.rawQuery(sql, selectionArgs).use { block(it) }
        }
    })
}

fun LockableDatabase.queryIntValue(table: String, column: String, selection: String, vararg selectionArgs: String): Int {
    return this.execute(false, object : LockableDatabase.DbCallback<Int> {
        override fun doDbWork(database: SQLiteDatabase): Int {
            database.query(table, arrayOf(column), selection, selectionArgs, null, null, null).use { cursor ->
                return when {
                    // Only the first column of the first row is read. No rows or a SQL NULL there
                    // throws IllegalStateException rather than yielding a default such as 0.
                    cursor.moveToNext() && !cursor.isNull(0) -> cursor.getInt(0)
                    else -> throw IllegalStateException("No value found")
                }
            }
        }
    })
}

fun LockableDatabase.updateColumn(table: String, column: String, value: Int, selection: String, vararg selectionArgs: String) {
    return this.execute(false, object : LockableDatabase.DbCallback<Unit> {
        override fun doDbWork(database: SQLiteDatabase) {
            val values = ContentValues()
            values.put(column, value)
            // The updated row count is discarded, so a selection that matches nothing passes
            // silently.
            database.update(table, values, selection, selectionArgs)
        }
    })
}
