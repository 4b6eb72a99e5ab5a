/*
 * Migration step that deletes every folder row whose name equals the fixed error-folder name.
 */
package com.pelmetia.mobile.storage.migrations;

import android.database.sqlite.SQLiteDatabase;

class ErrorFolderCleaner {

    public static void clean(SQLiteDatabase db) {
        db.execSQL("DELETE FROM folders WHERE name = 'K9mail-errors'");
    }
}
