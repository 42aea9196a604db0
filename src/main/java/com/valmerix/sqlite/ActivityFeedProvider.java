/*
 * Exposes three SQLite tables, offline_feed, offline_doc_video and offline_question, through
 * content URIs under one authority, each reachable as a whole collection and as a single row. The
 * static UriMatcher turns an incoming URI into one of six route codes, and query, update, delete
 * and getType switch on that code to pick the table and, for row routes, to swap the caller's
 * filter for an _id match. Inserts are accepted only on collection routes and go through one
 * helper per table that checks its required data column first. Successful writes call notifyChange
 * on the request URI, and query registers its cursor on its URI, so observers of that URI learn of
 * changes.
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

public class ActivityFeedProvider extends ContentProvider {
    /**
     * Set in onCreate, which the framework calls before query, insert, update or delete; each of
     * those asks it for a database on every call rather than keeping one.
     */
    public ActivityFeedDbHelper dbHelper;

    /**
     * Shared by all instances and filled once in the static block; match returns one of the codes
     * below, or NO_MATCH (-1) for an unregistered URI, which every switch sends to its default
     * branch.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Each collection code is paired with a row code one higher for the same table.
     */
    private static final int COURSE_FEED_OFFLINE = 100;
    private static final int COURSE_FEED_OFFLINE_ID = 101;
    private static final int DOC_VIDEO_TIMELINE = 300;
    private static final int DOC_VIDEO_TIMELINE_ID = 301;
    private static final int QUESTION_TIMELINE = 500;
    private static final int QUESTION_TIMELINE_ID = 501;

    static {
        // The feed row path takes any single segment with '*', while the other two row paths take
        // only digits with '#'; a URI with extra segments, such as activity_feed_offline/a/b,
        // matches nothing.
        uriMatcher.addURI("com.valmerix.judiciaryactivity_feed", "activity_feed_offline", COURSE_FEED_OFFLINE);
        uriMatcher.addURI("com.valmerix.judiciaryactivity_feed", "activity_feed_offline/*", COURSE_FEED_OFFLINE_ID);
        uriMatcher.addURI("com.valmerix.judiciaryactivity_feed", "timeline_doc_video", DOC_VIDEO_TIMELINE);
        uriMatcher.addURI("com.valmerix.judiciaryactivity_feed", "timeline_doc_video/#", DOC_VIDEO_TIMELINE_ID);
        uriMatcher.addURI("com.valmerix.judiciaryactivity_feed", "timeline_question", QUESTION_TIMELINE);
        uriMatcher.addURI("com.valmerix.judiciaryactivity_feed", "timeline_question/#", QUESTION_TIMELINE_ID);
    }

    public ActivityFeedProvider() {
    }

    @Override
    public boolean onCreate() {
        Log.e("appstart", " ActivityFeedDbHelper");

        // Only the helper is built here, with file saved_activity_feed.db, a null cursor factory
        // and version 3; returning true reports that the provider loaded.
        dbHelper = new ActivityFeedDbHelper(getContext(), "saved_activity_feed.db", null, 3);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;

        int match = uriMatcher.match(uri);
        switch (match) {
            case COURSE_FEED_OFFLINE:
                cursor = db.query("offline_feed", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COURSE_FEED_OFFLINE_ID:
                // The caller's selection and selectionArgs are replaced, not combined, so
                // activity_feed_offline/12 runs the query with _id=? and the argument "12"
                // whatever filter was passed.
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                cursor = db.query("offline_feed", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DOC_VIDEO_TIMELINE:
                cursor = db.query("offline_doc_video", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DOC_VIDEO_TIMELINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                cursor = db.query("offline_doc_video", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QUESTION_TIMELINE:
                cursor = db.query("offline_question", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QUESTION_TIMELINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                cursor = db.query("offline_question", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Registers the cursor on the request URI so a later notifyChange on that URI from the
        // write methods can tell the cursor's observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final int match = uriMatcher.match(uri);
        // The writable database is fetched before the route is checked, so even an unsupported URI
        // asks the helper for it before the exception is thrown.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Only the three collection routes are insertable; a row URI such as timeline_question/5
        // falls to the default and throws IllegalArgumentException.
        switch (match) {
            case COURSE_FEED_OFFLINE:
                return insertOfflineFeed(uri, values, database);
            case DOC_VIDEO_TIMELINE:
                return insertDocVideo(uri, values, database);
            case QUESTION_TIMELINE:
                return insertQuestion(uri, values, database);
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    /**
     * Rejects values without a non-null feed_data string before touching the table; other columns
     * go to SQLite unchecked. A -1 from insert is logged and becomes a null result with no
     * notification. Otherwise the new row id is appended, so inserting at activity_feed_offline
     * and getting row 7 returns activity_feed_offline/7, which the row route resolves through _id.
     */
    private Uri insertOfflineFeed(Uri uri, ContentValues values, SQLiteDatabase db) {

        if (values.getAsString("feed_data") == null) {
            throw new IllegalArgumentException("feed requires data");
        }

        long id = db.insert("offline_feed", null, values);

        if (id == -1) {
            Log.e("ActivityFeedProvider", "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Same steps as insertOfflineFeed, keyed on doc_video_data and the offline_doc_video table;
     * the returned URI ends in digits, so it fits the '#' row route.
     */
    private Uri insertDocVideo(Uri uri, ContentValues values, SQLiteDatabase db) {

        if (values.getAsString("doc_video_data") == null) {
            throw new IllegalArgumentException("timeline requires data");
        }

        long id = db.insert("offline_doc_video", null, values);

        if (id == -1) {
            Log.e("ActivityFeedProvider", "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Same checks and notify rules as insertDocVideo, for question_data and the offline_question
     * table.
     */
    private Uri insertQuestion(Uri uri, ContentValues values, SQLiteDatabase db) {

        if (values.getAsString("question_data") == null) {
            throw new IllegalArgumentException("timeline requires data");
        }

        long id = db.insert("offline_question", null, values);

        if (id == -1) {
            Log.e("ActivityFeedProvider", "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);

        // Row routes overwrite selection with _id=? from the last segment before delegating, so a
        // caller's own filter is ignored there; collection routes pass the caller's filter
        // through, and a null selection there updates every row.
        switch (match) {
            case COURSE_FEED_OFFLINE:
                return updateFeed(uri, values, selection, selectionArgs);
            case COURSE_FEED_OFFLINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                return updateFeed(uri, values, selection, selectionArgs);
            case DOC_VIDEO_TIMELINE:
                return updateDocVideo(uri, values, selection, selectionArgs);
            case DOC_VIDEO_TIMELINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                return updateDocVideo(uri, values, selection, selectionArgs);
            case QUESTION_TIMELINE:
                return updateQuestion(uri, values, selection, selectionArgs);
            case QUESTION_TIMELINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                return updateQuestion(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }

    /**
     * Public, so it can be called with any selection, bypassing the URI routing. feed_data may be
     * left out, but if present it must be non-null. Empty values return 0 before the database is
     * fetched, since SQLiteDatabase.update throws on an empty set.
     */
    public int updateFeed(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("feed_data") && values.getAsString("feed_data") == null) {
            throw new IllegalArgumentException("offline feed requires data");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("offline_feed", values, selection, selectionArgs);

        // Observers hear only of real changes; a filter that matches nothing returns 0 silently.
        if (rowsAffected != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    /**
     * Same contract as updateFeed, with doc_video_data as the guarded column and offline_doc_video
     * as the table.
     */
    public int updateDocVideo(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("doc_video_data") && values.getAsString("doc_video_data") == null) {
            throw new IllegalArgumentException("offline feed requires data");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("offline_doc_video", values, selection, selectionArgs);

        if (rowsAffected != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    /**
     * Same contract as updateFeed, for question_data and offline_question.
     */
    public int updateQuestion(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("question_data") && values.getAsString("question_data") == null) {
            throw new IllegalArgumentException("offline feed requires data");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("offline_question", values, selection, selectionArgs);

        if (rowsAffected != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }


    /**
     * Every case assigns rowsDeleted or throws. On collection routes a null selection deletes
     * every row of the table; on row routes the caller's filter is replaced by _id from the URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsDeleted = 0;

        int match = uriMatcher.match(uri);

        switch (match) {
            case COURSE_FEED_OFFLINE:
                rowsDeleted = database.delete("offline_feed", selection, selectionArgs);
                break;
            case COURSE_FEED_OFFLINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                rowsDeleted = database.delete("offline_feed", selection, selectionArgs);
                break;
            case DOC_VIDEO_TIMELINE:
                rowsDeleted = database.delete("offline_doc_video", selection, selectionArgs);
                break;
            case DOC_VIDEO_TIMELINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                rowsDeleted = database.delete("offline_doc_video", selection, selectionArgs);
                break;
            case QUESTION_TIMELINE:
                rowsDeleted = database.delete("offline_question", selection, selectionArgs);
                break;
            case QUESTION_TIMELINE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                rowsDeleted = database.delete("offline_question", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        // Same notify rule as the updates: only when something was removed.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * Returns a dir MIME type for a collection route and an item type for a row route, each ending
     * in that route's path; an unknown URI throws IllegalStateException here, not the
     * IllegalArgumentException the other methods use.
     */
    @Override
    public String getType(Uri uri) {

        int match = uriMatcher.match(uri);

        switch (match) {
            case COURSE_FEED_OFFLINE:
                return "vnd.android.cursor.dir/com.valmerix.judiciaryactivity_feed/activity_feed_offline";
            case COURSE_FEED_OFFLINE_ID:
                return "vnd.android.cursor.item/com.valmerix.judiciaryactivity_feed/activity_feed_offline";
            case DOC_VIDEO_TIMELINE:
                return "vnd.android.cursor.dir/com.valmerix.judiciaryactivity_feed/timeline_doc_video";
            case DOC_VIDEO_TIMELINE_ID:
                return "vnd.android.cursor.item/com.valmerix.judiciaryactivity_feed/timeline_doc_video";
            case QUESTION_TIMELINE:
                return "vnd.android.cursor.dir/com.valmerix.judiciaryactivity_feed/timeline_question";
            case QUESTION_TIMELINE_ID:
                return "vnd.android.cursor.item/com.valmerix.judiciaryactivity_feed/timeline_question";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }
}
