/*
 * Fills visible_limit with the account's displayCount, in one update, on every folder where it is
 * NULL.
 */
package com.pelmetia.mobile.storage.migrations

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.MigrationsHelper

/**
 * Step 66: folders without a visible limit get the account's display count, the number of
 * messages shown per folder.
 */
object Migration66 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        val values = ContentValues().apply { put("visible_limit", migrationsHelper.account.displayCount) }
        // Rows that already have a value keep it, so a rerun changes nothing.
        db.update("folders", values, "visible_limit IS NULL", null)
    }
}
