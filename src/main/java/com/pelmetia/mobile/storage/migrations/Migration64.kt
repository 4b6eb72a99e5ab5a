/*
 * Creates outbox_state, then seeds it from the messages in the account's outbox. When no outbox is
 * set, only the table is created.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.MigrationsHelper

/**
 * Step 64: the send state of outgoing messages gets a table (outbox_state); every message already
 * waiting in the account's outbox starts in the "ready" state.
 */
object Migration64 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        // In SQLite, ON DELETE CASCADE acts only while foreign keys are enabled on the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS outbox_state (" +
                "message_id INTEGER PRIMARY KEY NOT NULL REFERENCES messages(id) ON DELETE CASCADE," +
                "send_state TEXT," +
                "number_of_send_attempts INTEGER DEFAULT 0," +
                "error_timestamp INTEGER DEFAULT 0," +
                "error TEXT)")

        val outbox = migrationsHelper.account.outboxFolder ?: return
        // INSERT OR IGNORE skips messages that already have a row, so a rerun keeps their state.
        // Deleted messages are left out, and new rows start with 0 attempts and an error time of
        // 0.
        db.execSQL("INSERT OR IGNORE INTO outbox_state (message_id, send_state) " +
                "SELECT messages.id, 'ready' FROM messages JOIN folders ON (messages.folder_id = folders.id) " +
                "WHERE folders.server_id = ? AND messages.deleted = 0", arrayOf<Any>(outbox))
    }
}
