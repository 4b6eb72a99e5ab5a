/*
 * Issues the CREATE statements for a fresh database, each trigger and index after the table it
 * names. Deletes cascade through triggers: removing a folder removes its messages and extra
 * values, and removing a message removes its stored contents.
 */
package com.melletix.k9.mailstore;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of a new message database. Existing databases are upgraded by the app's schema
 * definition instead (see {@link SchemaDefinitionFactory}); a new one starts at the app's
 * current version with these tables.
 */
public final class StoreSchema {
    /** Version used when no schema definition is given. */
    public static final int BASE_VERSION = 69;

    private StoreSchema() {
    }

    /**
     * Meant for an empty database; each statement fails if its object already exists, since none
     * uses IF NOT EXISTS.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE folders (" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "server_id TEXT," +
                "last_updated INTEGER," +
                "unread_count INTEGER DEFAULT 0," +
                "visible_limit INTEGER," +
                "status TEXT," +
                "flagged_count INTEGER DEFAULT 0," +
                "integrate INTEGER DEFAULT 0," +
                "top_group INTEGER DEFAULT 0," +
                "poll_class TEXT," +
                "push_class TEXT," +
                "display_class TEXT," +
                "notify_class TEXT DEFAULT 'INHERITED'," +
                "more_messages TEXT DEFAULT 'unknown'," +
                "sync_key TEXT DEFAULT '0'," +
                "type TEXT DEFAULT 'regular'," +
                "local_only INTEGER DEFAULT 0," +
                "visible INTEGER DEFAULT 1" +
                ")");
        // Rejects a second folder with the same server_id, though SQLite still allows several rows
        // whose server_id is NULL.
        db.execSQL("CREATE UNIQUE INDEX folder_server_id ON folders (server_id)");

        db.execSQL("CREATE TABLE messages (" +
                "id INTEGER PRIMARY KEY," +
                "deleted INTEGER DEFAULT 0," +
                "folder_id INTEGER," +
                "uid TEXT," +
                "subject TEXT," +
                "date INTEGER," +
                "flags TEXT," +
                "sender_list TEXT," +
                "to_list TEXT," +
                "cc_list TEXT," +
                "bcc_list TEXT," +
                "reply_to_list TEXT," +
                "attachment_count INTEGER," +
                "internal_date INTEGER," +
                "message_id TEXT," +
                "preview_type TEXT DEFAULT 'none'," +
                "preview TEXT," +
                "mime_type TEXT," +
                "normalized_subject_hash INTEGER," +
                "empty INTEGER DEFAULT 0," +
                "read INTEGER DEFAULT 0," +
                "flagged INTEGER DEFAULT 0," +
                "answered INTEGER DEFAULT 0," +
                "forwarded INTEGER DEFAULT 0," +
                "encryption_type TEXT," +
                "tdf_secure_message INTEGER DEFAULT 0," +
                "contains_secure_messages INTEGER DEFAULT 0," +
                "policy_uuid TEXT" +
                ")");
        // Lets lookups by uid within a folder use an index instead of scanning messages.
        db.execSQL("CREATE INDEX msg_uid ON messages (uid, folder_id)");
        // Serves filtering by folder and deleted state while reading rows in internal_date order.
        db.execSQL("CREATE INDEX msg_folder_id_deleted_date ON messages (folder_id, deleted, internal_date)");

        // One data blob per message, keyed by the messages.id it belongs to.
        db.execSQL("CREATE TABLE message_contents (" +
                "message_id INTEGER PRIMARY KEY," +
                "data BLOB" +
                ")");

        // Fires before each folder row is deleted; removing its messages in turn fires
        // delete_message_contents.
        db.execSQL("CREATE TRIGGER delete_folder BEFORE DELETE ON folders BEGIN " +
                "DELETE FROM messages WHERE old.id = folder_id; END;");
        db.execSQL("CREATE TRIGGER delete_message_contents BEFORE DELETE ON messages BEGIN " +
                "DELETE FROM message_contents WHERE message_id = old.id; END;");

        // Name-keyed values for the whole account, stored as text, integer or both.
        db.execSQL("CREATE TABLE account_extra_values (" +
                "name TEXT NOT NULL PRIMARY KEY," +
                "value_text TEXT," +
                "value_integer INTEGER" +
                ")");
        // Same shape per folder; the composite key allows one value per name in each folder.
        db.execSQL("CREATE TABLE folder_extra_values (" +
                "folder_id INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "value_text TEXT," +
                "value_integer INTEGER," +
                "PRIMARY KEY (folder_id, name)" +
                ")");
        db.execSQL("CREATE TRIGGER delete_folder_extra_values BEFORE DELETE ON folders BEGIN " +
                "DELETE FROM folder_extra_values WHERE old.id = folder_id; END;");

        // ON DELETE CASCADE takes effect only while SQLite foreign key enforcement is on for the
        // connection; no trigger cleans these rows.
        db.execSQL("CREATE TABLE outbox_state (" +
                "message_id INTEGER PRIMARY KEY NOT NULL REFERENCES messages(id) ON DELETE CASCADE," +
                "send_state TEXT," +
                "number_of_send_attempts INTEGER DEFAULT 0," +
                "error_timestamp INTEGER DEFAULT 0," +
                "error TEXT" +
                ")");
        db.execSQL("CREATE INDEX outbox_state_message_id ON outbox_state (message_id)");
    }
}
