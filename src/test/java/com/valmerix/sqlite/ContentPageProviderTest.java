/*
 * Exercises the content page provider through the application's ContentResolver: each of its three
 * collection routes is saved, read, updated and deleted, and its rows are reached both by the URI
 * insert returns and by the text key column. One observer on the authority root, with descendants,
 * records every notified URI into told so notifications can be compared with the writes in order.
 * Further tests check MIME types, required keys on insert, null values on update and refused
 * routes.
 */
package com.valmerix.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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
 * Content pages, discuss lists and the question list through the ContentResolver of the provider
 * that the manifest starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPageProviderTest {

    /**
     * Root of the authority; the observer registered here hears notifications for every route and
     * row below it.
     */
    private static final Uri BASE = Uri.parse("content://com.valmerix.judiciarycontent_page");
    /**
     * Collection routes; a segment appended to one gives a row route, reached in these tests
     * either by digits or by the route's text key.
     */
    private static final Uri PAGES = Uri.withAppendedPath(BASE, "content_page_offline");
    private static final Uri LISTS = Uri.withAppendedPath(BASE, "discuss_offline");
    private static final Uri POSTS = Uri.withAppendedPath(BASE, "questions_offline");

    private ContentResolver resolver;
    /**
     * Filled by the observer from setUp; cleared inside tests when only later notifications
     * matter.
     */
    private final List<Uri> told = new ArrayList<>();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // notifyForDescendants is true, so collection URIs and row URIs of all three routes reach
        // told.
        resolver.registerContentObserver(BASE, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
    }

    /**
     * Takes alternating keys and values, so values("list_name", "torts", "list_data", "a") makes
     * two columns; the count must be even, or reading the value after the last key throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Reads one named text column from every row and closes the cursor.
     */
    private List<String> column(Cursor cursor, String name) {
        List<String> texts = new ArrayList<>();
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return texts;
    }

    private Uri uri(Uri items, String segment) {
        return Uri.withAppendedPath(items, segment);
    }

    @Test
    public void contentPagesAreReachedByContentIdAndByTheUriInsertReturned() {
        // In an empty table these pages get _id 1, 2 and 3, with content_id abc, def and ghi.
        Uri saved = resolver.insert(PAGES, values("content_id", "abc", "content_page_data", "one"));
        resolver.insert(PAGES, values("content_id", "def", "content_page_data", "two"));
        resolver.insert(PAGES, values("content_id", "ghi", "content_page_data", "three"));
        // The returned URI ends in the numeric _id, not the content_id, and every insert notifies
        // the collection route.
        assertEquals(uri(PAGES, "1"), saved);
        assertEquals(List.of(PAGES, PAGES, PAGES), told);

        // The caller's sort order passes through on the collection route, giving the pages newest
        // first.
        assertEquals(List.of("three", "two", "one"), column(resolver.query(PAGES, null, null, null, "_id DESC"), "content_page_data"));
        // Row routes ignore the caller's selection.
        assertEquals(List.of("one"), column(resolver.query(saved, null, "content_id=?", new String[]{"def"}, null), "content_page_data"));
        // The text segment def matches content_id, so page two is returned although the selection
        // names row 1.
        assertEquals(List.of("two"), column(resolver.query(uri(PAGES, "def"), null, "_id=1", null, null), "content_page_data"));

        told.clear();
        // Collection updates use the caller's selection and notify PAGES; row updates notify the
        // row URI exactly as the caller gave it.
        assertEquals(1, resolver.update(PAGES, values("content_page_data", "1"), "content_id=?", new String[]{"abc"}));
        assertEquals(1, resolver.update(uri(PAGES, "def"), values("content_page_data", "2"), null, null));
        // Segment 3 reaches the third page, whose content_id is ghi, so digits here select by _id.
        assertEquals(1, resolver.update(uri(PAGES, "3"), values("content_page_data", "3"), null, null));
        assertEquals(List.of(PAGES, uri(PAGES, "def"), uri(PAGES, "3")), told);
        // Each page changed once: by selection, by content_id and by _id.
        assertEquals(List.of("1", "2", "3"), column(resolver.query(PAGES, null, null, null, null), "content_page_data"));

        // Deletes in the same three styles, by selection, by content_id and by _id, leave the
        // table empty.
        assertEquals(1, resolver.delete(PAGES, "content_page_data=?", new String[]{"1"}));
        assertEquals(1, resolver.delete(uri(PAGES, "def"), null, null));
        assertEquals(1, resolver.delete(uri(PAGES, "3"), null, null));
        assertTrue(column(resolver.query(PAGES, null, null, null, null), "content_id").isEmpty());
    }

    @Test
    public void discussListsAreSavedAndReachedByName() {
        // list_name is the text key for discuss lists.
        Uri saved = resolver.insert(LISTS, values("list_name", "torts", "list_data", "a"));
        resolver.insert(LISTS, values("list_name", "crime", "list_data", "b"));
        assertEquals(List.of(LISTS, LISTS), told);
        // Querying the URI insert returned reaches the first list, so that URI names the inserted
        // row.
        assertEquals(List.of("a"), column(resolver.query(saved, null, null, null, null), "list_data"));

        // Sorting by list_name puts crime before torts.
        assertEquals(List.of("crime", "torts"), column(resolver.query(LISTS, null, null, null, "list_name"), "list_name"));
        // The segment crime wins over the selection naming torts, as on the page route.
        assertEquals(List.of("b"), column(resolver.query(uri(LISTS, "crime"), null, "list_name='torts'", null, null), "list_data"));

        told.clear();
        // Changes only the torts list's data, notifying LISTS.
        assertEquals(1, resolver.update(LISTS, values("list_data", "c"), "list_name=?", new String[]{"torts"}));
        // An update through a row URI may also rename the row: list_name becomes equity, while the
        // notification still carries the crime URI the caller used.
        assertEquals(1, resolver.update(uri(LISTS, "crime"), values("list_name", "equity", "list_data", "d"), null, null));
        assertEquals(List.of(LISTS, uri(LISTS, "crime")), told);
        // Data c and d show that both updates landed.
        assertEquals(List.of("c", "d"), column(resolver.query(LISTS, null, null, null, null), "list_data"));

        assertEquals(1, resolver.delete(LISTS, "list_data=?", new String[]{"c"}));
        // After the rename the row is reached by its new name, equity.
        assertEquals(1, resolver.delete(uri(LISTS, "equity"), null, null));
        assertTrue(column(resolver.query(LISTS, null, null, null, null), "list_name").isEmpty());
    }

    @Test
    public void questionListIsSavedAndReachedByPostId() {
        // post_id is the text key for question rows.
        Uri saved = resolver.insert(POSTS, values("post_id", "p1", "post_data", "a"));
        resolver.insert(POSTS, values("post_id", "p2", "post_data", "b"));
        assertEquals(List.of(POSTS, POSTS), told);
        assertEquals(List.of("a"), column(resolver.query(saved, null, null, null, null), "post_data"));

        // post_id DESC puts p2 before p1.
        assertEquals(List.of("p2", "p1"), column(resolver.query(POSTS, null, null, null, "post_id DESC"), "post_id"));
        // The segment p2 wins over the selection naming p1.
        assertEquals(List.of("b"), column(resolver.query(uri(POSTS, "p2"), null, "post_id='p1'", null, null), "post_data"));

        // told is not cleared in this test, so it keeps the two insert notifications ahead of the
        // update ones.
        assertEquals(1, resolver.update(POSTS, values("post_data", "c"), "post_id=?", new String[]{"p1"}));
        assertEquals(1, resolver.update(uri(POSTS, "p2"), values("post_data", "d"), null, null));
        // Both inserts and the collection update notify POSTS; only the row update notifies its
        // own URI.
        assertEquals(List.of(POSTS, POSTS, POSTS, uri(POSTS, "p2")), told);
        assertEquals(List.of("c", "d"), column(resolver.query(POSTS, null, null, null, null), "post_data"));

        // Deleting by data, then by post_id, empties the table.
        assertEquals(1, resolver.delete(POSTS, "post_data=?", new String[]{"c"}));
        assertEquals(1, resolver.delete(uri(POSTS, "p2"), null, null));
        assertTrue(column(resolver.query(POSTS, null, null, null, null), "post_id").isEmpty());
    }

    @Test
    public void getTypeOfEachRoute() {
        // MIME types join dir or item, this prefix and the route name; any appended segment,
        // digits or text, gives the item type.
        String prefix = "com.valmerix.judiciarycontent_page/";
        assertEquals("vnd.android.cursor.dir/" + prefix + "content_page_offline", resolver.getType(PAGES));
        assertEquals("vnd.android.cursor.item/" + prefix + "content_page_offline", resolver.getType(uri(PAGES, "5")));
        assertEquals("vnd.android.cursor.item/" + prefix + "content_page_offline", resolver.getType(uri(PAGES, "abc")));
        assertEquals("vnd.android.cursor.dir/" + prefix + "discuss_offline", resolver.getType(LISTS));
        assertEquals("vnd.android.cursor.item/" + prefix + "discuss_offline", resolver.getType(uri(LISTS, "torts")));
        assertEquals("vnd.android.cursor.dir/" + prefix + "questions_offline", resolver.getType(POSTS));
        assertEquals("vnd.android.cursor.item/" + prefix + "questions_offline", resolver.getType(uri(POSTS, "p1")));
    }

    @Test
    public void insertMissingARequiredKeyThrows() {
        // Parallel arrays: each route appears twice, once missing its key column and once missing
        // its data column, and both are refused.
        Uri[] routes = {PAGES, PAGES, LISTS, LISTS, POSTS, POSTS};
        ContentValues[] partial = {
                values("content_page_data", "a"), values("content_id", "a"),
                values("list_data", "a"), values("list_name", "a"),
                values("post_data", "a"), values("post_id", "a")};
        for (int i = 0; i < routes.length; i++) {
            Uri items = routes[i];
            ContentValues values = partial[i];
            // values.toString() is the failure message, so a failed case shows which columns were
            // sent.
            assertThrows(values.toString(), IllegalArgumentException.class, () -> resolver.insert(items, values));
        }
    }

    @Test
    public void rowAndUnknownRoutesAreRefused() {
        // drafts_offline matches no route on this authority.
        Uri unknown = uri(BASE, "drafts_offline");

        // Insert is refused on a row route even with a complete row.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(uri(LISTS, "torts"), values("list_name", "torts", "list_data", "a")));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values("post_id", "a")));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values("post_id", "a"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        // getType throws IllegalStateException for an unknown route, where the other operations
        // throw IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
    }

    @Test
    public void updateWithANullKeyOrANameWithoutDataThrowsAndEmptyValuesReturnZero() {
        // Parallel arrays pairing a route with one of its columns; list_data is not among them,
        // and the last assertion covers a list name sent without data instead.
        Uri[] routes = {PAGES, PAGES, LISTS, POSTS, POSTS};
        String[] keys = {"content_id", "content_page_data", "list_name", "post_id", "post_data"};
        for (int i = 0; i < routes.length; i++) {
            Uri items = routes[i];
            ContentValues values = new ContentValues();
            // A key present with a null value is refused on update.
            values.putNull(keys[i]);
            assertThrows(keys[i], IllegalArgumentException.class, () -> resolver.update(items, values, null, null));
            // The tables are empty here, so empty values return 0 without error.
            assertEquals(0, resolver.update(items, new ContentValues(), null, null));
        }
        // An update that sets list_name without list_data is refused, although list_data alone was
        // accepted in the discuss list test.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(LISTS, values("list_name", "torts"), null, null));
    }
}
