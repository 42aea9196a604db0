/*
 * Stores offline course records in one SQLite table, courses, and exposes it through a content
 * provider with two routes: the whole table and courses picked by the numeric last path segment.
 * The static UriMatcher maps each URI to a route code, and query, update, delete and getType
 * switch on it; insertion is allowed only on the collection route. An inserted row must carry
 * non-null course_id, course_string and course_date, and an update may leave them out but not null
 * them. Successful writes notify on the request URI, which query also registers its cursors on.
 */
package com.valmerix.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class CourseProvider extends ContentProvider {

    /**
     * Built in onCreate; each call below fetches a database from it.
     */
    public CourseDbHelper dbHelper;

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int COURSE = 100;
    private static final int COURSE_ID = 101;

    static {
        uriMatcher.addURI("com.valmerix.judiciary", "courses", COURSE);
        // '*' accepts any one segment, and each use of this route reads it through
        // ContentUris.parseId as a long.
        uriMatcher.addURI("com.valmerix.judiciary", "courses/*", COURSE_ID);
    }

    public CourseProvider() {
    }

    @Override
    public boolean onCreate() {

        Log.e("appstart", " CourseDbHelper");

        // File offline_courses.db, null cursor factory, version 4.
        dbHelper = new CourseDbHelper(getContext(), "offline_courses.db", null, 4);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;

        int match = uriMatcher.match(uri);

        switch (match) {
            case COURSE:
                cursor = db.query("courses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COURSE_ID:
                // The row route filters on course_id, not on _id, and drops the caller's filter:
                // courses/15 runs course_id=? with "15". The segment passes through a long, so
                // courses/015 also binds "15".
                selection = "course_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                cursor = db.query("courses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // The cursor observes the request URI for later notifyChange calls from the write methods.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final int match = uriMatcher.match(uri);

        switch (match) {
            case COURSE:
                return insertCourse(uri, values);

            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    /**
     * All three course columns are checked before the write, so an incomplete row is rejected with
     * IllegalArgumentException. This path fetches the writable database itself. The returned URI
     * ends in the row id from insert, not in course_id.
     */
    private Uri insertCourse(Uri uri, ContentValues values) {

        if (values.getAsString("course_id") == null) {
            throw new IllegalArgumentException("Course requires a course id");
        }

        if (values.getAsString("course_string") == null) {
            throw new IllegalArgumentException("Course requires data string");
        }

        if (values.getAsString("course_date") == null) {
            throw new IllegalArgumentException("Course requires a date");
        }

        long id = dbHelper.getWritableDatabase().insert("courses", null, values);

        if (id == -1) {
            Log.e("CourseProvider", "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final int match = uriMatcher.match(uri);

        // courses keeps the caller's filter, where null means every row; courses/<n> swaps in
        // course_id=? from the parsed segment.
        switch (match) {
            case COURSE:
                return updateCourse(uri, values, selection, selectionArgs);
            case COURSE_ID:
                selection = "course_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                return updateCourse(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }

    /**
     * Null checks run first, so a bad value throws even when the filter would match nothing; empty
     * values then return 0 before the database is fetched, since SQLiteDatabase.update throws on
     * an empty set.
     */
    public int updateCourse(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("course_id") && values.getAsString("course_id") == null) {
            throw new IllegalArgumentException("Course requires a course id");
        }

        if (values.containsKey("course_string") && values.getAsString("course_string") == null) {
            throw new IllegalArgumentException("Course requires data string");
        }

        if (values.containsKey("course_date") && values.getAsString("course_date") == null) {
            throw new IllegalArgumentException("Course requires a date");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("courses", values, selection, selectionArgs);

        // Notifies only when rows changed.
        if (rowsAffected != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsDeleted;

        int match = uriMatcher.match(uri);

        // Same routing as update; a null selection on courses deletes every course.
        switch (match) {
            case COURSE:
                rowsDeleted = database.delete("courses", selection, selectionArgs);
                break;
            case COURSE_ID:
                selection = "course_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                rowsDeleted = database.delete("courses", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {

        int match = uriMatcher.match(uri);

        // A dir type for the table and an item type for one course; unknown URIs throw
        // IllegalStateException.
        switch (match) {
            case COURSE:
                return "vnd.android.cursor.dir/com.valmerix.judiciary/courses";
            case COURSE_ID:
                return "vnd.android.cursor.item/com.valmerix.judiciary/courses";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }
}
