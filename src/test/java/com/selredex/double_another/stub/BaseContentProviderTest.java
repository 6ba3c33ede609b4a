/*
 * Installs two plugin packages that each hold one provider, asks the plugin manager bound from
 * CoreService to place p.one's provider, then starts the ":Plugin0" process and calls
 * ContentProviderStub.StubP00 directly. Each stub uri carries the plugin authority and path after
 * the stub's own authority. The test checks the uri each plugin provider actually receives, that
 * each plugin provider is created only once across repeated calls, and that a uri naming no
 * installed authority is refused. tearDown ends the plugin processes, so the next test starts
 * without them.
 */
package com.selredex.double_another.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.selredex.double_another.AppStartTest;
import com.selredex.double_another.CoreService;
import com.selredex.double_another.plugin.IPluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A stub provider of a ":PluginN" process hands each call to the plugin provider named by the
 * first path segment.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseContentProviderTest {
    /**
     * Counts onCreate calls over every PluginProvider instance and is reset at the start of the
     * test; two queries to p.one plus one insert to p.two must leave it at 2, one creation per
     * plugin provider.
     */
    static int created;

    /** A plugin's provider: answers with its package and the uri it was given. */
    public static class PluginProvider extends ContentProvider {
        public boolean onCreate() {
            created++;
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"package", "uri"});
            cursor.addRow(new Object[]{getContext().getPackageName(), uri.toString()});
            return cursor;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return uri.buildUpon().appendPath(values.getAsString("id")).build();
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Builds a package whose only provider is PluginProvider, running in a process named after the
     * package. It returns the ProviderInfo so the test can pass it to acquireProvider.
     */
    private static ProviderInfo installProvider(PackageManager pm, String pkg, String authority) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = provider.processName = pkg;
        provider.name = PluginProvider.class.getName();
        provider.authority = authority;
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[]{provider};
        shadowOf(pm).installPackage(info);
        return provider;
    }

    @After
    public void tearDown() throws Exception {
        AppStartTest.endPluginProcesses();
    }

    @Test
    public void stubHandsCallsToThePluginProviders() throws Exception {
        created = 0;
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ProviderInfo first = installProvider(pm, "p.one", "p.one.data");
        installProvider(pm, "p.two", "p.two.data");
        // the router gives p.one's provider the stub of :Plugin0, whose process then starts
        IPluginManager manager = IPluginManager.Stub.asInterface(Robolectric.buildService(CoreService.class).create().get().onBind(new Intent()));
        // The first provider placed gets the stub of the first slot, StubP00.
        assertEquals(ContentProviderStub.StubP00.class.getName(), manager.acquireProvider(first).name);
        AppStartTest.startPluginProcess(app.getPackageName() + ":Plugin0", 1001);
        ContentProviderStub stub = Robolectric.buildContentProvider(ContentProviderStub.StubP00.class).create().get();
        String base = "content://com.selredex.double_another.stub.StubP00/";

        // The second pass must reach the provider that already exists, which the created count
        // confirms.
        for (int i = 0; i < 2; i++) {
            Cursor cursor = stub.query(Uri.parse(base + "p.one.data/items/3"), null, null, null, null);
            cursor.moveToFirst();
            assertEquals("p.one", cursor.getString(0));
            assertEquals("content://p.one.data/items/3", cursor.getString(1));
        }
        ContentValues values = new ContentValues();
        values.put("id", "9");
        assertEquals(Uri.parse("content://p.two.data/notes/9"), stub.insert(Uri.parse(base + "p.two.data/notes"), values));
        assertEquals(2, created);

        // base has no authority segment, and p.none.data belongs to no installed package; both
        // must throw IllegalArgumentException.
        for (String wrong : new String[]{base, base + "p.none.data/items"}) {
            try {
                stub.query(Uri.parse(wrong), null, null, null, null);
                fail(wrong);
            } catch (IllegalArgumentException expected) {
            }
        }
        // the router counts the plugin providers that the process created (one class name)
        assertEquals(1, manager.killProcesses("p.one"));
    }
}
