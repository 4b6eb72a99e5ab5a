/*
 * Installs two delete triggers and two message indexes, each guarded by IF NOT EXISTS.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

/**
 * Step 60: deleting a folder deletes its messages, deleting a message deletes its content; the
 * message lookups by uid and by folder get their indexes.
 */
object Migration60 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase) {
        // The message deletes done by delete_folder fire delete_message_contents, so one folder
        // delete also clears its messages and their contents.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_folder BEFORE DELETE ON folders BEGIN " +
                "DELETE FROM messages WHERE old.id = folder_id; END;")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_message_contents BEFORE DELETE ON messages BEGIN " +
                "DELETE FROM message_contents WHERE message_id = old.id; END;")
        // msg_uid leads with uid, which serves lookups of a uid within a folder.
        db.execSQL("CREATE INDEX IF NOT EXISTS msg_uid ON messages (uid, folder_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS msg_folder_id_deleted_date ON messages (folder_id, deleted, internal_date)")
    }
}
