/*
 * Creates the content table only when it is missing, so running the step twice changes nothing.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/** Step 59: message bodies get a table of their own (message_contents). */
object Migration59 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS message_contents (message_id INTEGER PRIMARY KEY, data BLOB)")
    }
}
