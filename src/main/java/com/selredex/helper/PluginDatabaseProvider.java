/*
 * Routes content-URI calls to one of two SQLite tables of the plugin database. Each method first
 * resolves the table through getTable, which throws for any URI the matcher does not know, and
 * then runs the call on a database taken from the helper built in onCreate. Queries go through an
 * SQLiteQueryBuilder that carries the shared projection map, and they register the request URI for
 * change notifications. Insert, delete and update notify observers of that URI only when a row was
 * written. onCreate must run before any other call, because the three fields are set only there.
 */
package com.selredex.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.selredex.helper.PluginDatabaseHelper.LogContract;
import com.selredex.helper.PluginDatabaseHelper.PlatformCacheContract;

/**
 * Serves the plugin database (PluginDatabaseHelper) under PluginDatabaseHelper.AUTHORITY:
 * content://AUTHORITY/log and content://AUTHORITY/platform_cache. Selections and values reach
 * SQLite as parameters; queries only see the columns of ProjectionMap.
 */
public class PluginDatabaseProvider extends ContentProvider {

    /**
     * Built once in onCreate; each call below asks it for a database rather than keeping one in a
     * field.
     */
    private PluginDatabaseHelper helper;
    /**
     * Built with NO_MATCH as the code for unknown URIs, so getTable's default branch rejects them.
     */
    private PluginUriMatcher matcher;
    /**
     * One map for both tables, shared by every query.
     */
    private ProjectionMap projectionMap;

    @Override
    public boolean onCreate() {
        helper = new PluginDatabaseHelper(getContext());
        matcher = new PluginUriMatcher(UriMatcher.NO_MATCH);
        projectionMap = new ProjectionMap();
        // Returning true reports a successful start; the database itself is only requested by the
        // calls below.
        return true;
    }

    /**
     * The table of a content URI; an unknown URI throws IllegalArgumentException.
     */
    private String getTable(Uri uri) {
        switch (matcher.match(uri)) {
            case PluginUriMatcher.LOG:
                return LogContract.TABLE_NAME;
            case PluginUriMatcher.PLATFORM_CACHE:
                return PlatformCacheContract.TABLE_NAME;
            default:
                // Thrown before any database is touched, so a bad URI fails loudly rather than
                // giving an empty result.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A null projection means the table's own columns; ProjectionMap holds the columns of both
     * tables, so it cannot stand for them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        if (projection == null) {
            // Example: a query on the log URI with a null projection asks for TIMESTAMP and
            // MESSAGE; the other branch is only reached for platform_cache, since getTable allows
            // no third table.
            projection = LogContract.TABLE_NAME.equals(table)
                    ? new String[]{LogContract.TIMESTAMP, LogContract.MESSAGE}
                    : new String[]{PlatformCacheContract.CACHE_KEY, PlatformCacheContract.RELEVANCE};
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // A requested column that the map does not list makes SQLiteQueryBuilder throw
        // IllegalArgumentException.
        builder.setProjectionMap(projectionMap);
        // groupBy and having are fixed to null, so callers can only filter and sort.
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the request URI, so the notifyChange calls in insert, delete and
        // update mark it as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The result is always the dir form, whatever the URI, with the table name as its last
        // segment.
        return "vnd.android.cursor.dir/vnd." + PluginDatabaseHelper.AUTHORITY + "." + getTable(uri);
    }

    /**
     * Returns the URI of the new row, or null when the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        // SQLiteDatabase.insert catches SQL errors and returns -1, which the check below turns
        // into a null result with no notification.
        long rowId = helper.getWritableDatabase().insert(table, null, values);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Example: a new row 7 inserted through the log URI is returned as that URI with /7
        // appended.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        // A null selection deletes every row of the table.
        int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        // Nothing is notified when no row matched.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Returns 0 when the selection matches no row, and then no notification is sent.
        int count = db.update(table, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
