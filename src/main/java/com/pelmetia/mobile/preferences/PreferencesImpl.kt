/*
 * Reads go through loadedValues, which fills an in-memory map from the table on first use;
 * getString and getAll are answered from that map. Writes collect in an Editor and reach commit,
 * which writes them in one transaction and copies them into the map only on success. All access to
 * the map is synchronized on this instance.
 */
package com.pelmetia.mobile.preferences

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.melletix.k9.preferences.Preferences
import com.melletix.k9.preferences.StorageEditor
import com.pelmetia.mobile.preferences.migrations.DatabaseMigrations
import com.pelmetia.mobile.preferences.migrations.MigrationsHelper
import timber.log.Timber

/**
 * The settings storage: string keys and values kept in a small SQLite database (table
 * preferences_storage) and held in memory once read. Opening an older database runs the settings
 * migrations (DatabaseMigrations) first; a new database runs them too, the first one creating the
 * table.
 */
class PreferencesImpl(context: Context) : Preferences {

    /**
     * Both callbacks run the same migrations, so a new database and an older one take the same
     * path.
     */
    private val openHelper = object : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            DatabaseMigrations.migrate(db, StorageMigrationsHelper)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            DatabaseMigrations.migrate(db, StorageMigrationsHelper)
        }
    }

    /**
     * Null until the first read; after that, every read and commit goes through this cache.
     */
    private var values: MutableMap<String, String>? = null

    @Synchronized
    private fun loadedValues(): MutableMap<String, String> {
        values?.let { return it }
        val loaded = HashMap<String, String>()
        // Rows with a null value, which saveString can leave, are skipped, so those keys read as
        // absent.
        openHelper.readableDatabase.query(TABLE, arrayOf(KEY, VALUE), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val value = cursor.getString(1)
                if (value != null) {
                    loaded[cursor.getString(0)] = value
                }
            }
        }
        values = loaded
        return loaded
    }

    /**
     * defValue is returned both for missing keys and for keys stored as null.
     */
    @Synchronized
    override fun getString(key: String, defValue: String?): String? = loadedValues()[key] ?: defValue

    /**
     * Returns a copy, so callers cannot change the cache.
     */
    @Synchronized
    override fun getAll(): Map<String, String> = HashMap(loadedValues())

    override fun edit(): StorageEditor = Editor()

    /** Writes [changes] (a null value removes the key) in one transaction, then into memory. */
    @Synchronized
    private fun commit(changes: Map<String, String?>): Boolean {
        // The cache is loaded first so that the changes below can be applied to the complete map.
        val current = loadedValues()
        val db = openHelper.writableDatabase
        try {
            // If any write throws, setTransactionSuccessful is never reached, and endTransaction
            // rolls back every change of this commit.
            db.beginTransaction()
            try {
                for ((key, value) in changes) {
                    writeValue(db, key, value)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: SQLException) {
            // The cache is left as it was, so memory still matches the database.
            Timber.e(e, "Could not write settings")
            return false
        }
        // Runs only after the database write succeeded. A null value removes the key, as in
        // writeValue.
        for ((key, value) in changes) {
            if (value == null) current.remove(key) else current[key] = value
        }
        return true
    }

    private inner class Editor : StorageEditor {
        /**
         * A later put or remove of the same key replaces the earlier entry, so the last call for a
         * key wins.
         */
        private val changes = LinkedHashMap<String, String?>()

        override fun putString(key: String, value: String?): StorageEditor {
            changes[key] = value
            return this
        }

        override fun remove(key: String): StorageEditor {
            // Recorded as a null change, which commit turns into a delete.
            changes[key] = null
            return this
        }

        /**
         * Passes a copy, so the editor can keep collecting changes without affecting this commit.
         */
        override fun commit(): Boolean = commit(HashMap(changes))
    }

    /** Reads and writes the storage table of the database being migrated. */
    private object StorageMigrationsHelper : MigrationsHelper {
        /**
         * Reads the database being migrated, not the cache, and returns null when the key has no
         * row.
         */
        override fun getString(db: SQLiteDatabase, key: String): String? =
            db.query(TABLE, arrayOf(VALUE), "$KEY = ?", arrayOf(key), null, null, null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }

        /** A null value removes the key. */
        override fun putString(db: SQLiteDatabase, key: String, value: String?) {
            writeValue(db, key, value)
        }

        /** Stores the value as given, a null value included (read back as absent). */
        override fun saveString(db: SQLiteDatabase, key: String, value: String?) {
            val row = ContentValues().apply {
                put(KEY, key)
                put(VALUE, value)
            }
            db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    companion object {
        private const val DATABASE_NAME = "preferences_storage"
        /** One above the last settings migration, which runs for databases at version 5 or lower. */
        private const val DATABASE_VERSION = 6
        const val TABLE = "preferences_storage"
        const val KEY = "primkey"
        const val VALUE = "value"

        /**
         * Shared by commit and the migrations. A null value deletes the key's row; any other value
         * is inserted with CONFLICT_REPLACE, so a row that conflicts on a constraint is replaced.
         */
        private fun writeValue(db: SQLiteDatabase, key: String, value: String?) {
            if (value == null) {
                db.delete(TABLE, "$KEY = ?", arrayOf(key))
            } else {
                val row = ContentValues().apply {
                    put(KEY, key)
                    put(VALUE, value)
                }
                db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }
}
