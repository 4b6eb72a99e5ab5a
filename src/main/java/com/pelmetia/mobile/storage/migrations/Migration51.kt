/*
 * A single step that passes all of its work to ErrorFolderCleaner.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/** Step 51: removes the local error folder, which the schema at 69 no longer has. */
object Migration51 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        ErrorFolderCleaner.clean(db)
    }
}
