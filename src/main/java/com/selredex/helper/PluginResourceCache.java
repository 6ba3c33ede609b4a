/*
 * Caches, for each plugin package, a context created from the host and the TypedArrays obtained
 * through it, keyed first by style resource id and then by the attrs array. init must run before
 * getInstance returns anything but null. obtainAttributes holds the instance lock for the whole
 * lookup. It creates the package context and the per-resource map on first use and stores each new
 * StyledAttributes, so a later call with the same inputs gets the same object back.
 */
package com.selredex.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * A thread-safe cache of styled attributes obtained from plugin package
 * contexts.
 */
public final class PluginResourceCache {

    public static final class PluginContextEntry {
        public final Context context;
        /**
         * Maps a style resource id to a HashMap from attrs array to StyledAttributes.
         */
        private final SparseArray attrCache;

        public PluginContextEntry(Context context) {
            attrCache = new SparseArray();
            this.context = context;
        }
    }

    public static final class StyledAttributes {
        public final Context context;
        public final TypedArray attributes;

        public StyledAttributes(Context context, TypedArray attrs) {
            this.context = context;
            this.attributes = attrs;
        }
    }

    private static PluginResourceCache sInstance = null;
    private final Context hostContext;
    /**
     * Keyed by package name. As a WeakHashMap, it may drop an entry once nothing else holds its
     * key string, and the next lookup then creates a new package context.
     */
    private final WeakHashMap cache;
    private final Configuration configuration;

    public PluginResourceCache(Context hostContext) {
        this.cache = new WeakHashMap();
        this.configuration = new Configuration();
        this.hostContext = hostContext;
    }

    public static void init(Context context) {
        // Only the first call stores a context; later calls keep the existing instance.
        if (sInstance == null) {
            sInstance = new PluginResourceCache(context);
        }
    }

    public static PluginResourceCache getInstance() {
        return sInstance;
    }

    public StyledAttributes obtainAttributes(String packageName, int resId,
            int[] attrs) {
        synchronized (this) {
            PluginContextEntry contextEntry = (PluginContextEntry) cache
                    .get(packageName);
            HashMap attrCachePerPlugin = null;
            if (contextEntry != null) {
                attrCachePerPlugin = (HashMap) contextEntry.attrCache.get(resId);
                if (attrCachePerPlugin != null) {
                    StyledAttributes attrCache = (StyledAttributes) attrCachePerPlugin
                            .get(attrs);
                    if (attrCache != null) {
                        // A hit returns the same StyledAttributes object, and so the same
                        // TypedArray, to every caller.
                        return attrCache;
                    }
                }
            } else {
                Context context;
                try {
                    // An unresolvable package returns null and is not cached, so each later call
                    // tries again.
                    context = hostContext.createPackageContext(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    context = null;
                }

                if (context == null) {
                    return null;
                }

                contextEntry = new PluginContextEntry(context);
                cache.put(packageName, contextEntry);
            }

            // Reached both for a new entry and for an existing entry that has no map yet for this
            // resId.
            if (attrCachePerPlugin == null) {
                attrCachePerPlugin = new HashMap();
                contextEntry.attrCache.put(resId, attrCachePerPlugin);
            }

            StyledAttributes attrCache = null;
            // If the style is not found, null is returned and nothing is stored for attrs, though
            // the per-resource map stays. The same lookup is attempted again on the next call.
            try {
                TypedArray arr = contextEntry.context.obtainStyledAttributes(resId, attrs);
                attrCache = new StyledAttributes(contextEntry.context, arr);
                attrCachePerPlugin.put(attrs, attrCache);
            } catch (Resources.NotFoundException e) {
                // failed to obtain the attributes
            }

            return attrCache;
        }
    }
}
