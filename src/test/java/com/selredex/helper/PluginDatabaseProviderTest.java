/*
 * Uses the application's ContentResolver to reach the provider registered for
 * PluginDatabaseHelper.AUTHORITY. It inserts, queries, updates and deletes rows in the log table
 * and the platform cache table. It then checks that an unknown table path and a column outside the
 * projection map both raise IllegalArgumentException. log builds the values for one log row, and
 * column reads a named column from the current cursor row.
 */
package com.selredex.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selredex.helper.PluginDatabaseHelper.LogContract;
import com.selredex.helper.PluginDatabaseHelper.PlatformCacheContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plugin database through the provider that the manifest declares for its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginDatabaseProviderTest {

    private static ContentValues log(long timestamp, String message) {
        ContentValues values = new ContentValues();
        values.put(LogContract.TIMESTAMP, timestamp);
        values.put(LogContract.MESSAGE, message);
        return values;
    }

    /**
     * getColumnIndexOrThrow makes a missing column fail the test with an exception instead of
     * reading index -1.
     */
    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void rowsAreWrittenAndReadBackInBothTables() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The authority is the application package followed by ".plugin.databases".
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".plugin.databases",
                PluginDatabaseHelper.AUTHORITY);
        // The rows are inserted in reverse timestamp order. Ids follow insert order (second gets
        // 1, first gets 2), but the TIMESTAMP ASC query below must return first (10) before second
        // (20).
        Uri second = resolver.insert(LogContract.CONTENT_URI, log(20, "second"));
        Uri first = resolver.insert(LogContract.CONTENT_URI, log(10, "first"));
        assertEquals(1, ContentUris.parseId(second));
        assertEquals(2, ContentUris.parseId(first));
        ContentValues cache = new ContentValues();
        cache.put(PlatformCacheContract.CACHE_KEY, "k1");
        cache.put(PlatformCacheContract.RELEVANCE, 1);
        resolver.insert(PlatformCacheContract.CONTENT_URI, cache);

        Cursor logs = resolver.query(LogContract.CONTENT_URI, null, null, null, LogContract.TIMESTAMP + " ASC");
        assertEquals(2, logs.getCount());
        logs.moveToFirst();
        assertEquals("first", column(logs, LogContract.MESSAGE));
        logs.moveToNext();
        assertEquals("second", column(logs, LogContract.MESSAGE));
        logs.close();

        Cursor caches = resolver.query(PlatformCacheContract.CONTENT_URI, null,
                PlatformCacheContract.CACHE_KEY + " = ?", new String[]{"k1"}, null);
        assertEquals(1, caches.getCount());
        caches.moveToFirst();
        // RELEVANCE was stored as the integer 1 and is read back through getString as "1".
        assertEquals("1", column(caches, PlatformCacheContract.RELEVANCE));
        assertEquals(2, caches.getColumnCount());
        caches.close();

        ContentValues irrelevant = new ContentValues();
        irrelevant.put(PlatformCacheContract.RELEVANCE, 0);
        // The update matches the single row whose key is k1.
        assertEquals(1, resolver.update(PlatformCacheContract.CONTENT_URI, irrelevant,
                PlatformCacheContract.CACHE_KEY + " = ?", new String[]{"k1"}));
        assertEquals(1, resolver.delete(LogContract.CONTENT_URI, LogContract.TIMESTAMP + " = ?", new String[]{"10"}));
        // The row with timestamp 10 is already gone, so a second delete matches nothing.
        assertEquals(0, resolver.delete(LogContract.CONTENT_URI, LogContract.TIMESTAMP + " = ?", new String[]{"10"}));
        // Only the row named second is left.
        Cursor left = resolver.query(LogContract.CONTENT_URI, new String[]{LogContract.MESSAGE}, null, null, null);
        assertEquals(1, left.getCount());
        left.close();
    }

    @Test
    public void unknownUrisAndColumnsAreRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // "/accounts" matches no table path known to the provider.
        Uri unknown = Uri.parse("content://" + PluginDatabaseHelper.AUTHORITY + "/accounts");
        try {
            resolver.insert(unknown, log(1, "x"));
            fail("insert into an unknown table");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unknown URI"));
        }
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown table");
        } catch (IllegalArgumentException expected) {
        }
        // Only the columns of ProjectionMap can be read.
        try {
            // "sql" is not a column in the projection map, so the query is refused.
            resolver.query(LogContract.CONTENT_URI, new String[]{"sql"}, null, null, null);
            fail("column outside the projection map");
        } catch (IllegalArgumentException expected) {
        }
    }
}
