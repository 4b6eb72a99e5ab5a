/*
 * Opens and wraps one account's SQLite database, named after the account UUID, and offers folder
 * listing and creation, a wipe of all messages, removal of the whole file and a name/value table
 * for extra settings. Every query runs inside LockableDatabase.execute, which serialises callers
 * and turns SQLite failures into MessagingException. The schema definition built in the
 * constructor decides which version a new file is created at or an old one is upgraded to.
 */
package com.melletix.k9.mailstore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.preferences.Preferences;

/**
 * The local copy of one account's mail: a SQLite database with folders and messages.
 */
public class LocalStore {
    private final Account account;
    private final LockableDatabase database;

    LocalStore(final Account account, Context context, SchemaDefinitionFactory schemaDefinitionFactory,
            final Preferences storage) throws MessagingException {
        this.account = account;
        // For an account UUID of abc the file is abc.db in the app's database directory, so each
        // account gets its own file.
        File databaseFile = context.getDatabasePath(account.getUuid() + ".db");
        // Stays null when no factory is given; LockableDatabase then creates tables at
        // StoreSchema.BASE_VERSION and never upgrades an existing file.
        LockableDatabase.SchemaDefinition schemaDefinition = null;
        if (schemaDefinitionFactory != null) {
            schemaDefinition = schemaDefinitionFactory.createSchemaDefinition(new MigrationsHelper() {
                @Override
                public Account getAccount() {
                    return account;
                }

                @Override
                public Preferences getStorage() {
                    return storage;
                }

                @Override
                public LocalStore getLocalStore() {
                    return LocalStore.this;
                }
            });
        }
        this.database = new LockableDatabase(databaseFile, schemaDefinition);
        // Opened here so a file that cannot be opened fails the constructor with
        // MessagingException rather than the first query.
        database.open();
    }

    public Account getAccount() {
        return account;
    }

    public LockableDatabase getDatabase() {
        return database;
    }

    /** The folder with this server id (it may not exist yet, see {@link LocalFolder#exists()}). */
    public LocalFolder getFolder(String serverId) {
        // Builds a new LocalFolder object on every call without touching the database, so two
        // calls give separate objects for the same server id.
        return new LocalFolder(this, serverId);
    }

    /** All folders of the account. */
    public List<LocalFolder> getFolders() throws MessagingException {
        // Runs outside a transaction because it only reads; folders come back sorted by the name
        // column, and an empty table yields an empty list.
        return database.execute(false, new LockableDatabase.DbCallback<List<LocalFolder>>() {
            @Override
            public List<LocalFolder> doDbWork(SQLiteDatabase db) {
                List<LocalFolder> folders = new ArrayList<>();
                Cursor cursor = db.query("folders", LocalFolder.FOLDER_COLUMNS, null, null, null, null, "name");
                try {
                    while (cursor.moveToNext()) {
                        LocalFolder folder = new LocalFolder(LocalStore.this, cursor.getString(LocalFolder.COLUMN_SERVER_ID));
                        folder.load(cursor);
                        folders.add(folder);
                    }
                } finally {
                    // Closed in finally so a failing load does not leave the cursor open.
                    cursor.close();
                }
                return folders;
            }
        });
    }

    /** Creates the folder unless it exists; returns it. */
    public LocalFolder createFolder(String serverId, String name, FolderType type) throws MessagingException {
        LocalFolder folder = getFolder(serverId);
        // An existing folder is returned unchanged, and the name and type given are then ignored.
        if (!folder.exists()) {
            folder.create(name, type);
        }
        return folder;
    }

    /** Removes every message but keeps the folders. */
    public void clear() throws MessagingException {
        // Runs as one transaction so the three deletes and the counter reset either all take
        // effect or none do.
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.delete("message_contents", null, null);
                db.delete("outbox_state", null, null);
                db.delete("messages", null, null);
                // Unread and flagged counts are zeroed for every folder since no messages remain
                // to count.
                ContentValues cv = new ContentValues();
                cv.put("unread_count", 0);
                cv.put("flagged_count", 0);
                db.update("folders", cv, null, null);
                return null;
            }
        });
    }

    /** Deletes the whole database of the account. */
    public void delete() {
        database.delete();
    }

    public String getExtraString(final String name) throws MessagingException {
        return database.execute(false, new LockableDatabase.DbCallback<String>() {
            @Override
            public String doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.query("account_extra_values", new String[] { "value_text" }, "name = ?",
                        new String[] { name }, null, null, null);
                try {
                    // Returns null when no row has this name.
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public void setExtraString(final String name, final String value) throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("value_text", value);
                // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and
                // the new one inserted, rather than the insert failing.
                db.insertWithOnConflict("account_extra_values", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                return null;
            }
        });
    }
}
