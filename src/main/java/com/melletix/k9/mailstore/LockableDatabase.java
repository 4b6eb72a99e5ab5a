/*
 * Serialises all access to one SQLite file with a reentrant lock that open, execute, close and
 * delete each take. execute reopens the file lazily, so calls work again after close. openOrCreate
 * stamps the version inside the same transaction that creates or upgrades the tables. execute maps
 * callback and SQLite failures onto MessagingException, with WrappedException as the route for
 * checked exceptions raised inside callbacks.
 */
package com.melletix.k9.mailstore;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melletix.k9.mail.MessagingException;

/**
 * One SQLite database file with its schema. A new file gets the core's current tables
 * ({@link StoreSchema}) at the schema's version; an older one is brought up to date by the
 * schema definition. Work runs through {@link #execute(boolean, DbCallback)}, one caller at a
 * time.
 */
public class LockableDatabase {

    /** Work done on the open database. */
    public interface DbCallback<T> {
        /**
         * May throw MessagingException directly or wrap another checked exception in
         * WrappedException; execute turns both into MessagingException.
         */
        T doDbWork(SQLiteDatabase db) throws WrappedException, MessagingException;
    }

    /** Version and upgrade steps of the schema. */
    public interface SchemaDefinition {
        int getVersion();

        /** Upgrades the database from db.getVersion() to {@link #getVersion()}. */
        void doDbUpgrade(SQLiteDatabase db);
    }

    /** Carries a checked exception out of a callback. */
    public static class WrappedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public WrappedException(Exception cause) {
            super(cause);
        }
    }

    private final File databaseFile;
    private final SchemaDefinition schemaDefinition;
    /**
     * Reentrant because delete calls close while already holding it; a non-reentrant lock would
     * block there.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private SQLiteDatabase db;

    public LockableDatabase(File databaseFile, SchemaDefinition schemaDefinition) {
        this.databaseFile = databaseFile;
        this.schemaDefinition = schemaDefinition;
    }

    /** Opens the file, creating or upgrading the schema as needed. */
    public void open() throws MessagingException {
        lock.lock();
        try {
            openOrCreate();
        } finally {
            lock.unlock();
        }
    }

    private void openOrCreate() throws MessagingException {
        // Returns at once when already open, so only the first execute after construction or close
        // does real work here.
        if (db != null && db.isOpen()) {
            return;
        }
        try {
            File parent = databaseFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
            // Example: with a definition reporting 60 the target is 60, and with no definition it
            // is StoreSchema.BASE_VERSION.
            int targetVersion = schemaDefinition != null ? schemaDefinition.getVersion() : StoreSchema.BASE_VERSION;
            // SQLite reports user version 0 for a freshly created file, so tables are created and
            // stamped in one transaction; if it fails midway the rollback leaves version 0 and
            // creation runs again next time.
            if (db.getVersion() == 0) {
                db.beginTransaction();
                try {
                    StoreSchema.createTables(db);
                    db.setVersion(targetVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else if (db.getVersion() < targetVersion && schemaDefinition != null) {
                db.beginTransaction();
                try {
                    schemaDefinition.doDbUpgrade(db);
                    db.setVersion(targetVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            throw new MessagingException("Unable to open database " + databaseFile, e);
        }
    }

    /**
     * Runs the callback on the open database, in a transaction when asked. A
     * {@link WrappedException} carrying a MessagingException is unwrapped.
     */
    public <T> T execute(boolean transactional, DbCallback<T> callback) throws MessagingException {
        lock.lock();
        try {
            openOrCreate();
            if (transactional) {
                db.beginTransaction();
            }
            try {
                T result = callback.doDbWork(db);
                // Marked successful only after the callback returns; any exception skips this
                // line, so endTransaction rolls the work back.
                if (transactional) {
                    db.setTransactionSuccessful();
                }
                return result;
            } finally {
                if (transactional) {
                    db.endTransaction();
                }
            }
        } catch (WrappedException e) {
            // A wrapped MessagingException is rethrown unchanged so callers see the callback's own
            // error; any other cause gets wrapped.
            if (e.getCause() instanceof MessagingException) {
                throw (MessagingException) e.getCause();
            }
            throw new MessagingException("Database error", e.getCause());
        } catch (SQLiteException e) {
            throw new MessagingException("Database error", e);
        } finally {
            // Released after endTransaction, so no other caller can start work while a transaction
            // is still open.
            lock.unlock();
        }
    }

    public void close() {
        lock.lock();
        try {
            if (db != null) {
                db.close();
                // Reset to null so the next execute reopens the file through openOrCreate.
                db = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /** Closes and removes the database file. */
    public void delete() {
        lock.lock();
        try {
            close();
            SQLiteDatabase.deleteDatabase(databaseFile);
        } finally {
            lock.unlock();
        }
    }
}
