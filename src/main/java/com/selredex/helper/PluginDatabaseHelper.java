/*
 * Creates the plugin_data.db SQLite database with a log table and a platform_cache table. It
 * publishes each table's content URI and column names under an authority made of the application's
 * package name plus ".plugin.databases". PluginUriMatcher and ProjectionMap read these contracts,
 * so table and column names must stay in step with them.
 */
package com.selredex.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selredex.double_another.PluginApplication;

public class PluginDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "plugin_data.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Evaluated when the class loads, so PluginApplication's app context must already exist before
	 * any code touches this class or its contract classes.
	 */
	public static final String AUTHORITY = PluginApplication.getAppContext().getPackageName() + ".plugin.databases";
	
	public static final class LogContract {

		static final String TABLE_NAME = "log";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String TIMESTAMP = "timestamp";
		public static final String MESSAGE = "message";
	}

	public static final class PlatformCacheContract {
		static final String TABLE_NAME = "platform_cache";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String CACHE_KEY = "cache_key";
		public static final String RELEVANCE = "relevance";
	}

	public PluginDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Yields "CREATE TABLE IF NOT EXISTS log (timestamp INTEGER, message TEXT)"; neither table
		// declares a primary key.
		String logCreateStatement = String.format("CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s)", 
				LogContract.TABLE_NAME, LogContract.TIMESTAMP, "INTEGER", LogContract.MESSAGE, "TEXT");
		db.execSQL(logCreateStatement);
		
		String cacheCreateStatement = String.format("CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s)", 
				PlatformCacheContract.TABLE_NAME, PlatformCacheContract.CACHE_KEY, "TEXT", PlatformCacheContract.RELEVANCE, "BOOLEAN");
		db.execSQL(cacheCreateStatement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
