/*
 * Drives the activity feed provider through the application's ContentResolver, running one shared
 * save, read, update and delete scenario on each of its three collection routes, then checking
 * MIME types and refused input. An observer registered inside the scenario records each notified
 * URI into told, so the order of notifications can be compared with the writes. The assertions
 * expect each route's table to start empty, so the first insert gets _id 1.
 */
package com.valmerix.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The activity feed and the two timelines, each saved, read, updated and deleted through the
 * ContentResolver of the provider that the manifest starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedProviderTest {

    /**
     * Collection routes on one authority; appending a number gives the row route for that _id.
     */
    private static final Uri FEED = Uri.parse("content://com.valmerix.judiciaryactivity_feed/activity_feed_offline");
    private static final Uri DOC_VIDEO = Uri.parse("content://com.valmerix.judiciaryactivity_feed/timeline_doc_video");
    private static final Uri QUESTION = Uri.parse("content://com.valmerix.judiciaryactivity_feed/timeline_question");

    /**
     * Taken from the application in setUp, so every call reaches the provider the host started,
     * not a hand-made instance.
     */
    private ContentResolver resolver;
    /**
     * Notified URIs in arrival order, filled only by the observer registered in
     * saveReadUpdateAndDelete and cleared there before the update checks.
     */
    private final List<Uri> told = new ArrayList<>();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues item(String key, String data) {
        ContentValues values = new ContentValues();
        values.put(key, data);
        return values;
    }

    /**
     * Reads _id from every row and closes the cursor, so a query result can be passed straight in
     * without leaking it.
     */
    private List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        return ids;
    }

    /**
     * Saves three items, reads them back, updates and deletes by selection and by row URI, and
     * checks what observers of the collection route were told.
     */
    private void saveReadUpdateAndDelete(Uri items, String key) {
        // notifyForDescendants is true so row URIs such as items/2 reach this observer too; it
        // records the exact URI the provider notified.
        resolver.registerContentObserver(items, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });

        // An empty table gives these rows _id 1, 2 and 3; the last two share the value b so a
        // selection can match more than one row.
        Uri first = resolver.insert(items, item(key, "a"));
        Uri second = resolver.insert(items, item(key, "b"));
        resolver.insert(items, item(key, "b"));
        // Insert returns the collection URI with the new rowid appended, yet each insert notifies
        // the collection URI, not the row's.
        assertEquals(Uri.withAppendedPath(items, "1"), first);
        assertEquals(List.of(items, items, items), told);

        // Rows 2 and 3 both hold b and the DESC sort order passes through, giving [3, 2].
        assertEquals(List.of(3L, 2L), ids(resolver.query(items, null, key + "=?", new String[]{"b"}, "_id DESC")));
        // The row route ignores the caller's selection.
        assertEquals(List.of(2L), ids(resolver.query(second, null, "_id=?", new String[]{"1"}, null)));

        // Cleared so the next check sees only the notifications from updates.
        told.clear();
        // On the collection route the caller's selection applies; here it changes row 1 to c and
        // notifies the collection URI.
        assertEquals(1, resolver.update(items, item(key, "c"), "_id=?", new String[]{"1"}));
        // On a row route the id comes from the path, and the notification carries that row's URI.
        assertEquals(1, resolver.update(second, item(key, "d"), null, null));
        // Row 99 does not exist, so zero rows change.
        assertEquals(0, resolver.update(Uri.withAppendedPath(items, "99"), item(key, "e"), null, null));
        // Only the two updates that changed a row notified; the zero-row update of row 99 added
        // nothing.
        assertEquals(List.of(items, second), told);
        // Only row 2 holds d, so the row-route update landed on the id in the path.
        assertEquals(List.of(2L), ids(resolver.query(items, null, key + "=?", new String[]{"d"}, null)));

        // Row 1 holds c after the updates, so this removes it; row 2 then goes by its row URI,
        // leaving only row 3.
        assertEquals(1, resolver.delete(items, key + "=?", new String[]{"c"}));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(List.of(3L), ids(resolver.query(items, null, null, null, null)));
    }

    /**
     * Each of the three tests runs the same scenario with its own route and data column.
     */
    @Test
    public void activityFeedIsSavedReadUpdatedAndDeleted() {
        saveReadUpdateAndDelete(FEED, "feed_data");
    }

    @Test
    public void docVideoTimelineIsSavedReadUpdatedAndDeleted() {
        saveReadUpdateAndDelete(DOC_VIDEO, "doc_video_data");
    }

    @Test
    public void questionTimelineIsSavedReadUpdatedAndDeleted() {
        saveReadUpdateAndDelete(QUESTION, "question_data");
    }

    @Test
    public void getTypeOfEachRoute() {
        // getType joins dir or item, this prefix and the route's last segment, so a row URI ending
        // in 4 gets the item type of its route.
        String prefix = "com.valmerix.judiciaryactivity_feed/";
        for (Uri items : new Uri[]{FEED, DOC_VIDEO, QUESTION}) {
            String route = items.getLastPathSegment();
            assertEquals("vnd.android.cursor.dir/" + prefix + route, resolver.getType(items));
            assertEquals("vnd.android.cursor.item/" + prefix + route,
                    resolver.getType(Uri.withAppendedPath(items, "4")));
        }
    }

    @Test
    public void insertWithoutItsDataKeyOrUpdateSendingItAsNullThrows() {
        // Parallel arrays: index i pairs a route with the one data column it requires.
        Uri[] routes = {FEED, DOC_VIDEO, QUESTION};
        String[] keys = {"feed_data", "doc_video_data", "question_data"};
        for (int i = 0; i < routes.length; i++) {
            Uri items = routes[i];
            // A row without the route's data column is refused on insert; the key is the failure
            // message so a failure names the route.
            assertThrows(keys[i], IllegalArgumentException.class, () -> resolver.insert(items, item("other", "a")));
            ContentValues values = new ContentValues();
            // putNull keeps the key present with a null value, which update refuses.
            values.putNull(keys[i]);
            assertThrows(keys[i], IllegalArgumentException.class, () -> resolver.update(items, values, null, null));
            // With an empty table, empty values make update return 0 without throwing.
            assertEquals(0, resolver.update(items, new ContentValues(), null, null));
        }
    }

    @Test
    public void rowAndUnknownRoutesAreRefused() {
        // timeline_poll shares the authority but matches no route, so every operation on it fails.
        Uri unknown = Uri.parse("content://com.valmerix.judiciaryactivity_feed/timeline_poll");

        // Insert takes only a collection route; a row route is refused even with valid values.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(Uri.withAppendedPath(DOC_VIDEO, "1"), item("doc_video_data", "a")));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, item("feed_data", "a")));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, item("feed_data", "a"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        // getType alone reports an unknown route with IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        // "*" lets text through on the feed's row route, and parseId then fails on it.
        assertThrows(NumberFormatException.class,
                () -> resolver.query(Uri.withAppendedPath(FEED, "abc"), null, null, null, null));
    }
}
