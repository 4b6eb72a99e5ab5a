/*
 * Marks the folder whose server id is the account's outbox as local only. When no outbox is set,
 * the table is left unchanged.
 */
package com.pelmetia.mobile.storage.migrations

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.MigrationsHelper

/** Step 58: the account's outbox exists only on this device (folders.local_only). */
object Migration58 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        val outbox = migrationsHelper.account.outboxFolder ?: return
        val values = ContentValues().apply { put("local_only", 1) }
        // Matches on server_id, so it depends on the fill done by Migration52.
        db.update("folders", values, "server_id = ?", arrayOf(outbox))
    }
}
