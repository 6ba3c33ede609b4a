/*
 * Each of the five data calls goes through getTargetProvider and then getTargetUri, and forwards
 * everything else unchanged. getTargetProvider keeps one plugin provider per authority under a
 * lock. getTargetUri strips the stub authority from the URI. The stub's own ProviderInfo, kept by
 * attachInfo, goes to onProviderCreated together with the plugin's, so attachInfo has to run
 * before the first call.
 */
package com.selredex.double_another.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.selredex.double_another.plugin.PluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub provider of a ":PluginN" process. A call for a plugin provider comes as
 * content://&lt;stub authority&gt;/&lt;plugin authority&gt;/&lt;path&gt;; the stub creates that
 * plugin provider once (plugin class loader, attachInfo), reports it to the plugin manager and
 * hands it the call with content://&lt;plugin authority&gt;/&lt;path&gt;.
 */
public abstract class BaseContentProvider extends ContentProvider {
    /**
     * Plugin authority to its provider. Guarded by synchronizing on itself.
     */
    private final Map providers = new HashMap();
    /**
     * This stub provider as the manifest declares it.
     */
    private ProviderInfo stubInfo;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Kept for the onProviderCreated report, which pairs every plugin provider created here
        // with this stub.
        stubInfo = info;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here: plugin providers are created only when a call first names their
        // authority.
        return true;
    }

    private ContentProvider getTargetProvider(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("No plugin authority in " + uri);
        }
        String authority = segments.get(0);
        // Lookup and creation share one lock, so two threads asking for the same authority at once
        // create and report the provider only once.
        synchronized (providers) {
            ContentProvider provider = (ContentProvider) providers.get(authority);
            if (provider == null) {
                ProviderInfo info = getContext().getPackageManager().resolveContentProvider(authority, 0);
                if (info == null) {
                    throw new IllegalArgumentException("Unknown plugin provider " + authority);
                }
                try {
                    Context pluginContext = BaseReceiver.getPluginContext(getContext(), info.packageName);
                    // This needs a public no-argument constructor; any failure up to attachInfo is
                    // wrapped, and nothing is cached, so the next call tries again.
                    provider = (ContentProvider) pluginContext.getClassLoader().loadClass(info.name).newInstance();
                    provider.attachInfo(pluginContext, info);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot create plugin provider " + info.name, e);
                }
                // Cached only after attachInfo succeeded, so onProviderCreated is reported once
                // per authority for this stub instance.
                providers.put(authority, provider);
                PluginManager.getInstance().onProviderCreated(stubInfo, info);
            }
            return provider;
        }
    }

    private static Uri getTargetUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Uri.Builder builder = uri.buildUpon().authority(segments.get(0)).path(null);
        for (int i = 1; i < segments.size(); i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Java evaluates getTargetProvider before the argument getTargetUri, so an empty path
        // fails with its own message rather than an index error.
        return getTargetProvider(uri).query(getTargetUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return getTargetProvider(uri).getType(getTargetUri(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return getTargetProvider(uri).insert(getTargetUri(uri), values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getTargetProvider(uri).delete(getTargetUri(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getTargetProvider(uri).update(getTargetUri(uri), values, selection, selectionArgs);
    }
}
