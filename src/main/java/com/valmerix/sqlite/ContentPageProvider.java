/*
 * Exposes three SQLite tables, offline_content, offline_discuss_list and offline_question_list,
 * through content URIs under their own authority, each as a collection and as rows picked by a key
 * taken from the last path segment. Keys differ per table: content pages by _id or by content_id,
 * discussion lists by list_name, question lists by post_id, each bound as a string. query, update,
 * delete and getType switch on the matcher's route code; inserts go only through collection routes
 * and return a URI that the matching row route resolves. Successful writes notify on the request
 * URI, which query also registers its cursors on.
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

public class ContentPageProvider extends ContentProvider {
    /**
     * Set in onCreate; each provider method asks it for a database on every call.
     */
    public ContentPageDbHelper dbHelper;

    /**
     * Filled once in the static block and shared by all instances; an unregistered URI matches
     * NO_MATCH (-1) and reaches each switch's default path.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes 201 and 202 both address single offline_content rows, by content_id and by _id.
     */
    private static final int CONTENT_PAGE = 200;
    private static final int CONTENT_PAGE_GUID = 201;
    private static final int CONTENT_PAGE_ID = 202;
    private static final int DISCUSS_LIST = 400;
    private static final int DISCUSS_LIST_NAME = 402;
    private static final int QUESTION_LIST = 600;
    private static final int QUESTION_LIST_POST_ID = 601;

    static {
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "content_page_offline", CONTENT_PAGE);
        // UriMatcher takes the first route that fits, and "*" fits digits too, so "#" comes first.
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "content_page_offline/#", CONTENT_PAGE_ID);
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "content_page_offline/*", CONTENT_PAGE_GUID);
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "discuss_offline", DISCUSS_LIST);
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "discuss_offline/*", DISCUSS_LIST_NAME);
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "questions_offline", QUESTION_LIST);
        uriMatcher.addURI("com.valmerix.judiciarycontent_page", "questions_offline/*", QUESTION_LIST_POST_ID);
    }

    public ContentPageProvider() {
    }

    @Override
    public boolean onCreate() {
        Log.e("appstart", " ContentPageDbHelper");

        // Only the one-argument constructor is used, so the file name and schema version are set
        // inside the helper.
        dbHelper = new ContentPageDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;

        int match = uriMatcher.match(uri);
        switch (match) {
            case CONTENT_PAGE:
                cursor = db.query("offline_content", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Row routes replace the caller's selection rather than combining with it; the raw
            // last segment is bound as a string, so content_page_offline/intro runs content_id=?
            // with "intro".
            case CONTENT_PAGE_GUID:
                selection = "content_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                cursor = db.query("offline_content", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTENT_PAGE_ID:
                // Reached only for an all-digit segment: content_page_offline/42 binds "42"
                // against _id, even if some row has content_id 42.
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                cursor = db.query("offline_content", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DISCUSS_LIST:
                cursor = db.query("offline_discuss_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DISCUSS_LIST_NAME:
                // Discussion lists and question lists follow the same replace-the-filter rule,
                // keyed on list_name and post_id.
                selection = "list_name=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                cursor = db.query("offline_discuss_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QUESTION_LIST:
                cursor = db.query("offline_question_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QUESTION_LIST_POST_ID:
                selection = "post_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                cursor = db.query("offline_question_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Cursors watch the exact request URI; the write methods notify on their own request URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final int match = uriMatcher.match(uri);
        // The writable database is fetched before the route is checked; id is used only by the
        // inline QUESTION_LIST branch.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        long id;

        switch (match) {
            case CONTENT_PAGE:
                Log.e("deeplink" + match, "_____");
                return insertContent(uri, values, database);
            case DISCUSS_LIST:
                return insertDiscussList(uri, values, database);
            case QUESTION_LIST:
                // Both post_id and post_data must be non-null strings, checked before the insert
                // so a rejected row never reaches the table.
                if (values.getAsString("post_id") == null) {
                    throw new IllegalArgumentException("Question requires a post id.");
                }

                if (values.getAsString("post_data") == null) {
                    throw new IllegalArgumentException("Question requires post data");
                }

                id = database.insert("offline_question_list", null, values);

                // A -1 from insert is logged and returns null without notifying.
                if (id == -1) {
                    Log.e("ContentPageProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                // The row route selects by post_id, so the URI ends in post_id, not the row id.
                return Uri.withAppendedPath(uri, values.getAsString("post_id"));
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    /**
     * Needs non-null content_id and content_page_data. The result ends in the new row id, so
     * content_page_offline with row 9 gives content_page_offline/9, which the '#' route resolves
     * by _id rather than by content_id.
     */
    private Uri insertContent(Uri uri, ContentValues values, SQLiteDatabase db) {

        if (values.getAsString("content_id") == null) {
            throw new IllegalArgumentException("Content requires a content id");
        }

        if (values.getAsString("content_page_data") == null) {
            throw new IllegalArgumentException("Content requires data");
        }

        long id = db.insert("offline_content", null, values);

        if (id == -1) {
            Log.e("ContentPageProvider", "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * list_name and list_data must both be non-null. Notify rules are the same as in insertContent,
     * but the URI ends in list_name, which the row route selects by.
     */
    private Uri insertDiscussList(Uri uri, ContentValues values, SQLiteDatabase db) {
        if (values.getAsString("list_name") == null) {
            throw new IllegalArgumentException("Content requires a guid");
        }

        if (values.getAsString("list_data") == null) {
            throw new IllegalArgumentException("Content requires this field");
        }

        long id = db.insert("offline_discuss_list", null, values);

        if (id == -1) {
            Log.e("ContentPageProvider", "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return Uri.withAppendedPath(uri, values.getAsString("list_name"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);

        // Mirrors query's routing: collection routes keep the caller's filter, where a null
        // selection updates every row, and row routes swap in the key from the URI.
        switch (match) {
            case CONTENT_PAGE:
                return updateContent(uri, values, selection, selectionArgs);
            case CONTENT_PAGE_GUID:
                selection = "content_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                return updateContent(uri, values, selection, selectionArgs);
            case CONTENT_PAGE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                return updateContent(uri, values, selection, selectionArgs);
            case DISCUSS_LIST:
                return updateDiscussList(uri, values, selection, selectionArgs);
            case DISCUSS_LIST_NAME:
                selection = "list_name=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                return updateDiscussList(uri, values, selection, selectionArgs);
            case QUESTION_LIST:
                return updateQuestionList(uri, values, selection, selectionArgs);
            case QUESTION_LIST_POST_ID:
                selection = "post_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                return updateQuestionList(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }

    /**
     * content_id and content_page_data are optional in an update but may not be set to null. Empty
     * values return 0 before the database is fetched, since SQLiteDatabase.update throws on an
     * empty set.
     */
    public int updateContent(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("content_id") && values.getAsString("content_id") == null) {
            throw new IllegalArgumentException("Content requires a guid");
        }

        if (values.containsKey("content_page_data") && values.getAsString("content_page_data") == null) {
            throw new IllegalArgumentException("Content requires this field");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("offline_content", values, selection, selectionArgs);

        // Notifies only when at least one row changed.
        if (rowsAffected != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    /**
     * Same shape as updateContent, for offline_discuss_list.
     */
    public int updateDiscussList(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("list_name") && values.getAsString("list_name") == null) {
            throw new IllegalArgumentException("list requires a name");
        }

        if (values.containsKey("list_name") && values.getAsString("list_data") == null) {
            throw new IllegalArgumentException("list requires data");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("offline_discuss_list", values, selection, selectionArgs);

        if (rowsAffected != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    /**
     * Same shape again for offline_question_list, with post_id and post_data as the guarded
     * columns.
     */
    public int updateQuestionList(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("post_id") && values.getAsString("post_id") == null) {
            throw new IllegalArgumentException("question requires a post id");
        }

        if (values.containsKey("post_data") && values.getAsString("post_data") == null) {
            throw new IllegalArgumentException("question requires post data");
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsAffected = database.update("offline_question_list", values, selection, selectionArgs);

        // Here notification is also skipped when getContext() returns null.
        if (rowsAffected != 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }


    /**
     * rowsDeleted has no initial value; each case assigns it or throws. A null selection on a
     * collection route empties that table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rowsDeleted;

        int match = uriMatcher.match(uri);

        switch (match) {
            case CONTENT_PAGE:
                rowsDeleted = database.delete("offline_content", selection, selectionArgs);
                break;
            case CONTENT_PAGE_GUID:
                selection = "content_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                rowsDeleted = database.delete("offline_content", selection, selectionArgs);
                break;
            case CONTENT_PAGE_ID:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                rowsDeleted = database.delete("offline_content", selection, selectionArgs);
                break;
            case DISCUSS_LIST:
                rowsDeleted = database.delete("offline_discuss_list", selection, selectionArgs);
                break;
            case DISCUSS_LIST_NAME:
                selection = "list_name=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                rowsDeleted = database.delete("offline_discuss_list", selection, selectionArgs);
                break;
            case QUESTION_LIST:
                rowsDeleted = database.delete("offline_question_list", selection, selectionArgs);
                break;
            case QUESTION_LIST_POST_ID:
                selection = "post_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                rowsDeleted = database.delete("offline_question_list", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        // Notifies only when something was removed.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * The content_id and _id routes share one item MIME type, as both address single
     * offline_content rows; an unmatched code leaves the switch and throws IllegalStateException.
     */
    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);

        switch (match) {
            case CONTENT_PAGE:
                return "vnd.android.cursor.dir/com.valmerix.judiciarycontent_page/content_page_offline";
            case CONTENT_PAGE_GUID:
            case CONTENT_PAGE_ID:
                return "vnd.android.cursor.item/com.valmerix.judiciarycontent_page/content_page_offline";
            case DISCUSS_LIST:
                return "vnd.android.cursor.dir/com.valmerix.judiciarycontent_page/discuss_offline";
            case DISCUSS_LIST_NAME:
                return "vnd.android.cursor.item/com.valmerix.judiciarycontent_page/discuss_offline";
            case QUESTION_LIST:
                return "vnd.android.cursor.dir/com.valmerix.judiciarycontent_page/questions_offline";
            case QUESTION_LIST_POST_ID:
                return "vnd.android.cursor.item/com.valmerix.judiciarycontent_page/questions_offline";
        }

        throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
    }
}
