/*
 * Adds an index on outbox_state.message_id; without IF NOT EXISTS, this fails if the index already
 * exists.
 */
package com.pelmetia.mobile.storage.migrations

import android.database.sqlite.SQLiteDatabase

class OutboxIndexMigration(private val database: SQLiteDatabase) {
    fun createOutboxIndex() {
        database.execSQL("CREATE INDEX outbox_state_message_id ON outbox_state (message_id)")
    }
}
