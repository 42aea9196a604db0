/*
 * Checks that the course, activity feed and content page providers each answer getType at their
 * own authority through the application's ContentResolver, which works only when
 * AndroidManifest.xml has registered and started them. Each expected value is the collection MIME
 * type built from the route's authority and name.
 */
package com.valmerix.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host creates all three providers from AndroidManifest.xml, with no setup call in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderStartTest {

    @Test
    public void manifestStartsEachProviderAtItsAuthority() {
        // Comes straight from the application, with no provider created or attached by hand.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        assertEquals("vnd.android.cursor.dir/com.valmerix.judiciary/courses",
                resolver.getType(Uri.parse("content://com.valmerix.judiciary/courses")));
        assertEquals("vnd.android.cursor.dir/com.valmerix.judiciaryactivity_feed/activity_feed_offline",
                resolver.getType(Uri.parse("content://com.valmerix.judiciaryactivity_feed/activity_feed_offline")));
        assertEquals("vnd.android.cursor.dir/com.valmerix.judiciarycontent_page/content_page_offline",
                resolver.getType(Uri.parse("content://com.valmerix.judiciarycontent_page/content_page_offline")));
    }
}
