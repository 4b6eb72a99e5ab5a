/*
 * Recomputes both folder counters from the message rows in one UPDATE that uses two correlated
 * subqueries.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.LocalStore

/**
 * Runs after the schema steps on databases older than 60, whose folders kept counters from before
 * the read/flagged columns: recounts each folder's unread and flagged messages of [localStore]'s
 * account from its messages.
 */
class LocalStoreMigration(private val localStore: LocalStore, private val database: SQLiteDatabase) {

    fun migrate() {
        // Empty and deleted rows never count, and a folder with no matching messages gets 0. For
        // example, a folder with three unread messages, one of them deleted, ends with
        // unread_count 2.
        database.execSQL("UPDATE folders SET " +
                "unread_count = (SELECT COUNT(*) FROM messages WHERE messages.folder_id = folders.id " +
                "AND messages.empty = 0 AND messages.deleted = 0 AND messages.read = 0), " +
                "flagged_count = (SELECT COUNT(*) FROM messages WHERE messages.folder_id = folders.id " +
                "AND messages.empty = 0 AND messages.deleted = 0 AND messages.flagged = 1)")
    }
}
