/*
 * Maps content URIs under the plugin database authority to codes: the log path gives LOG (0) and
 * the platform_cache path gives PLATFORM_CACHE (1). Any other URI yields the code passed to the
 * constructor.
 */
package com.selredex.helper;

import android.content.UriMatcher;

import com.selredex.helper.PluginDatabaseHelper.LogContract;
import com.selredex.helper.PluginDatabaseHelper.PlatformCacheContract;

final class PluginUriMatcher extends UriMatcher {

	static final int LOG = 0;
	static final int PLATFORM_CACHE = 1;

	PluginUriMatcher(int code) {
		super(code);
		addURI(PluginDatabaseHelper.AUTHORITY, LogContract.TABLE_NAME, LOG);
		addURI(PluginDatabaseHelper.AUTHORITY, PlatformCacheContract.TABLE_NAME,
				PLATFORM_CACHE);
	}

}
