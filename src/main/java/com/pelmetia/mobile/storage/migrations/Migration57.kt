/*
 * Reads the server id of each special folder from the account and writes the matching FolderType
 * value into that folder's type column.
 */
package com.pelmetia.mobile.storage.migrations

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.mailstore.FolderType
import com.melletix.k9.mailstore.MigrationsHelper

/**
 * Step 57: the account's special folders (inbox, outbox, drafts, sent, trash, spam, archive) get
 * their role in folders.type.
 */
object Migration57 {
    @JvmStatic
    fun migrate(db: SQLiteDatabase, migrationsHelper: MigrationsHelper) {
        val account = migrationsHelper.account
        // Relies on server_id from Migration52 and type from Migration53 being in place.
        setType(db, account.inboxFolder, FolderType.INBOX)
        setType(db, account.outboxFolder, FolderType.OUTBOX)
        setType(db, account.draftsFolder, FolderType.DRAFTS)
        setType(db, account.sentFolder, FolderType.SENT)
        setType(db, account.trashFolder, FolderType.TRASH)
        setType(db, account.spamFolder, FolderType.SPAM)
        setType(db, account.archiveFolder, FolderType.ARCHIVE)
    }

    /**
     * A null id means nothing is written, and an id with no matching row updates zero rows. If two
     * roles name the same folder, the later call wins, so archive overrides inbox.
     */
    private fun setType(db: SQLiteDatabase, serverId: String?, type: FolderType) {
        if (serverId == null) {
            return
        }
        val values = ContentValues().apply { put("type", type.toDatabaseValue()) }
        db.update("folders", values, "server_id = ?", arrayOf(serverId))
    }
}
