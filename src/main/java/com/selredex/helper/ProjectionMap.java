/*
 * Projection map that sends each log and platform_cache column name to itself, so a query can
 * select those columns by their own names.
 */
package com.selredex.helper;

import com.selredex.helper.PluginDatabaseHelper.LogContract;
import com.selredex.helper.PluginDatabaseHelper.PlatformCacheContract;

import java.util.HashMap;

final class ProjectionMap extends HashMap {

	ProjectionMap() {
		super();
		put(LogContract.MESSAGE, LogContract.MESSAGE);
		put(LogContract.TIMESTAMP, LogContract.TIMESTAMP);

		put(PlatformCacheContract.CACHE_KEY, PlatformCacheContract.CACHE_KEY);
		put(PlatformCacheContract.RELEVANCE, PlatformCacheContract.RELEVANCE);
	}

}
