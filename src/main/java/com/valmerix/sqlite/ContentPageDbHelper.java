/*
 * Creates and resets the SQLite schema for saved content pages, discuss lists and questions in a
 * fixed file at version 1. Each table pairs an integer _id with a text key column and a text data
 * column. onUpgrade drops all three and rebuilds them through onCreate, losing saved rows.
 */
package com.valmerix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens offline_content_page.db for ContentPageProvider: content pages, discuss lists and the
 * question list, one table each.
 */
public class ContentPageDbHelper extends SQLiteOpenHelper {

    public ContentPageDbHelper(Context context) {
        // Raising this fixed version 1 is what makes an existing database run onUpgrade and lose
        // its rows.
        super(context, "offline_content_page.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offline_content (_id INTEGER PRIMARY KEY, content_id TEXT, content_page_data TEXT)");
        db.execSQL("CREATE TABLE offline_discuss_list (_id INTEGER PRIMARY KEY, list_name TEXT, list_data TEXT)");
        db.execSQL("CREATE TABLE offline_question_list (_id INTEGER PRIMARY KEY, post_id TEXT, post_data TEXT)");
    }

    /**
     * The tables are offline copies, so an upgrade drops them and starts again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS offline_content");
        db.execSQL("DROP TABLE IF EXISTS offline_discuss_list");
        db.execSQL("DROP TABLE IF EXISTS offline_question_list");
        onCreate(db);
    }
}
