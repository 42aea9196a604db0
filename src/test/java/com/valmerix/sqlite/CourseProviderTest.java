/*
 * Exercises the course provider through the application's ContentResolver, where a row is keyed by
 * the caller's own course_id rather than a generated id. Inserts need course_id, course_string and
 * course_date; reads, updates and deletes work on the whole collection with a selection or on one
 * course by the id in the URI. An observer on the courses route, with descendants, records each
 * notified URI, and the tests check that only writes which changed something notify.
 */
package com.valmerix.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * Courses saved, read, updated and deleted through the ContentResolver of the provider that the
 * manifest starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseProviderTest {

    /**
     * Collection route; appending a course_id gives the row route for that course.
     */
    private static final Uri COURSES = Uri.parse("content://com.valmerix.judiciary/courses");

    private ContentResolver resolver;
    /**
     * Notified URIs in arrival order, cleared by tests that compare only later writes.
     */
    private final List<Uri> told = new ArrayList<>();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // notifyForDescendants is true so row URIs from row updates reach told alongside the
        // collection URI.
        resolver.registerContentObserver(COURSES, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
    }

    /**
     * course_id goes in as a long to fill the integer key; the other two columns are text.
     */
    private static ContentValues course(long id, String data, String date) {
        ContentValues values = new ContentValues();
        values.put("course_id", id);
        values.put("course_string", data);
        values.put("course_date", date);
        return values;
    }

    /**
     * Reads course_id because this table has no _id column, then closes the cursor.
     */
    private List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("course_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void saveCourseReturnsItsCourseIdAndTellsObservers() {
        // The course string is JSON text, stored and read back unchanged.
        Uri saved = resolver.insert(COURSES, course(7, "{\"title\":\"Torts\"}", "2026-12-01"));

        // The returned URI ends in 7, the course_id sent, because course_id is the rowid.
        assertEquals(Uri.withAppendedPath(COURSES, "7"), saved);
        assertEquals(List.of(COURSES), told);
        // The returned URI works as a row route that reads back the same course.
        Cursor cursor = resolver.query(saved, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("{\"title\":\"Torts\"}", cursor.getString(cursor.getColumnIndexOrThrow("course_string")));
        cursor.close();
    }

    @Test
    public void readCoursesWithSelectionAndSortOrOneByCourseId() {
        resolver.insert(COURSES, course(1, "a", "2026-01-01"));
        resolver.insert(COURSES, course(7, "b", "2026-02-02"));
        resolver.insert(COURSES, course(9, "c", "2026-02-02"));

        // With no sort order the test expects rowid order, which here is course_id order: 1, 7, 9.
        assertEquals(List.of(1L, 7L, 9L), ids(resolver.query(COURSES, null, null, null, null)));
        // Courses 7 and 9 share the second date, and DESC gives [9, 7].
        assertEquals(List.of(9L, 7L), ids(resolver.query(COURSES, null, "course_date=?",
                new String[]{"2026-02-02"}, "course_id DESC")));
        // The row route ignores the caller's selection, and "007" is course 7.
        assertEquals(List.of(7L), ids(resolver.query(Uri.withAppendedPath(COURSES, "007"), null,
                "course_id=?", new String[]{"1"}, null)));
    }

    @Test
    public void updateCoursesBySelectionOrByCourseIdTellsObserversOnlyOnChange() {
        resolver.insert(COURSES, course(1, "a", "2026-01-01"));
        resolver.insert(COURSES, course(7, "b", "2026-02-02"));
        // Cleared so only update notifications are compared.
        told.clear();
        // One values object serves all three updates; only course_string changes.
        ContentValues values = new ContentValues();
        values.put("course_string", "new");

        // The selection matches course 1 only.
        assertEquals(1, resolver.update(COURSES, values, "course_date=?", new String[]{"2026-01-01"}));
        assertEquals(1, resolver.update(Uri.withAppendedPath(COURSES, "7"), values, null, null));
        // No course 99 exists, so zero rows change and nothing is notified.
        assertEquals(0, resolver.update(Uri.withAppendedPath(COURSES, "99"), values, null, null));

        // Only changing updates notified: the collection URI for the selection update, the row URI
        // for course 7.
        assertEquals(List.of(COURSES, Uri.withAppendedPath(COURSES, "7")), told);
        // Courses 1 and 7 both hold new now.
        assertEquals(List.of(1L, 7L), ids(resolver.query(COURSES, null, "course_string=?", new String[]{"new"}, null)));
    }

    @Test
    public void deleteCoursesBySelectionOrByCourseId() {
        resolver.insert(COURSES, course(1, "a", "2026-01-01"));
        resolver.insert(COURSES, course(7, "b", "2026-02-02"));
        resolver.insert(COURSES, course(9, "c", "2026-03-03"));

        // Removes course 1 by its date, then course 7 by its row URI, leaving course 9.
        assertEquals(1, resolver.delete(COURSES, "course_date=?", new String[]{"2026-01-01"}));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(COURSES, "7"), null, null));
        assertEquals(List.of(9L), ids(resolver.query(COURSES, null, null, null, null)));
    }

    @Test
    public void getTypeOfBothRoutes() {
        // The item type uses the same route name whatever course_id follows.
        assertEquals("vnd.android.cursor.dir/com.valmerix.judiciary/courses", resolver.getType(COURSES));
        assertEquals("vnd.android.cursor.item/com.valmerix.judiciary/courses",
                resolver.getType(Uri.withAppendedPath(COURSES, "7")));
    }

    @Test
    public void insertWithoutAnyOfItsThreeKeysThrows() {
        // Each pass removes one of the three keys from an otherwise complete course, and every
        // such insert is refused.
        for (String key : new String[]{"course_id", "course_string", "course_date"}) {
            ContentValues values = course(1, "a", "2026-01-01");
            values.remove(key);
            // The key is the failure message, so a failure names the missing column.
            assertThrows(key, IllegalArgumentException.class, () -> resolver.insert(COURSES, values));
        }
    }

    @Test
    public void rowAndUnknownRoutesAreRefused() {
        // lessons matches no route on the course authority.
        Uri unknown = Uri.parse("content://com.valmerix.judiciary/lessons");

        // A row route refuses inserts even with a full course.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(Uri.withAppendedPath(COURSES, "1"), course(1, "a", "2026-01-01")));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, course(1, "a", "2026-01-01")));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // Unknown routes fail with IllegalArgumentException whatever values are sent.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, course(1, "a", "b"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        // Only getType reports an unknown route with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
    }

    @Test
    public void updateWithANullKeyThrowsAndEmptyValuesUpdateNothing() {
        // One saved course gives an accepted update a row to change, so the 0 from empty values
        // shows nothing was written.
        resolver.insert(COURSES, course(1, "a", "2026-01-01"));
        told.clear();

        for (String key : new String[]{"course_id", "course_string", "course_date"}) {
            ContentValues values = new ContentValues();
            // putNull keeps the key with a null value; any of the three set to null is refused.
            values.putNull(key);
            assertThrows(key, IllegalArgumentException.class, () -> resolver.update(COURSES, values, null, null));
        }
        assertEquals(0, resolver.update(COURSES, new ContentValues(), null, null));
        // Neither the refused updates nor the empty one notified any observer.
        assertTrue(told.isEmpty());
    }

    @Test
    public void secondCourseWithTheSameIdIsNotSavedAndTellsNobody() {
        // Course 7 exists before the second insert.
        resolver.insert(COURSES, course(7, "a", "2026-01-01"));
        told.clear();

        // The second row with course_id 7 breaks the primary key, so insert returns null instead
        // of a URI and sends no notification.
        assertNull(resolver.insert(COURSES, course(7, "b", "2026-02-02")));
        assertTrue(told.isEmpty());
    }
}
