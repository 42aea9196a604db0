/*
 * Creates and resets the single courses table, keyed by the caller's own course_id, which as
 * INTEGER PRIMARY KEY is also the SQLite rowid. An upgrade drops the table and rebuilds it, losing
 * every course.
 */
package com.valmerix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens offline_courses.db for CourseProvider. course_id is the row's key, so the URI that insert
 * returns, courses/<rowid>, finds the course by its course_id.
 */
public class CourseDbHelper extends SQLiteOpenHelper {

    public CourseDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A second row with an existing course_id breaks this key, and the provider's insert then
        // returns null.
        db.execSQL("CREATE TABLE courses (course_id INTEGER PRIMARY KEY, course_string TEXT, course_date TEXT)");
    }

    /**
     * The table is an offline copy, so an upgrade drops it and starts again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS courses");
        onCreate(db);
    }
}
