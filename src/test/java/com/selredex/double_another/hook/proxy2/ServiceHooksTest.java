package com.selredex.double_another.hook.proxy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IAlarmManager;
import android.app.PendingIntent;
import android.content.AttributionSource;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.WorkSource;
import android.provider.Settings;

import com.selredex.double_another.CoreService;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.client.HookManager;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.process.SettingKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mirror.android.os.ServiceManager;

/**
 * The service hooks of a plugin process, installed by DockerProcess.init. Under Robolectric the
 * framework managers (Settings, AlarmManager, PowerManager.WakeLock, ContentResolver) are shadows
 * that never reach a binder, so each test calls the IInterface the hook put in place, as the
 * manager would on a device: the ServiceManager cache entry's local interface, or the provider
 * that HookManager.fixProviders put into ActivityThread's provider record.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHooksTest {
    // a Google package: PackageFilter allows its settings keys, PowerWakeLockHandler tracks its wake locks
    private static final String PLUGIN = "com.google.android.gms";

    private Application app;
    private Recorder alarm, power, settings, notes, media, own;
    private ContentProviderHolder settingsHolder, notesHolder, mediaHolder, ownHolder;

    /** A system service stand-in that records each call it receives. */
    static final class Recorder implements InvocationHandler {
        final List<String> names = new ArrayList<String>();
        final List<Object[]> calls = new ArrayList<Object[]>();
        final IBinder binder = new Binder();
        Object service;

        <T> T as(Class<T> iface) {
            service = Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, this);
            return iface.cast(service);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            if (method.getName().equals("asBinder"))
                return binder;
            names.add(method.getName());
            calls.add(args);
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }

    @After
    public void forgetSettingKeys() {
        ReflectionHelpers.setStaticField(SettingKeys.class, "cachedKeys", null);
    }

    @Before
    public void startPluginProcess() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CoreService.class).create();
        alarm = new Recorder();
        power = new Recorder();
        ShadowServiceManager.addBinderService(Context.ALARM_SERVICE, IAlarmManager.class, alarm.as(IAlarmManager.class));
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, power.as(IPowerManager.class));

        // the providers this process has acquired, as fixProviders finds them
        DockerProcess client = DockerProcess.create(3);
        Object thread = DockerProcess.getActivityThread();
        settings = new Recorder();
        notes = new Recorder();
        media = new Recorder();
        settingsHolder = addProvider(thread, "settings", "com.android.providers.settings", settings);
        notesHolder = addProvider(thread, "com.other.notes", "com.other", notes);
        mediaHolder = addProvider(thread, "com.other.media", "com.other", media);
        own = new Recorder();
        ownHolder = addProvider(thread, app.getPackageName() + ".files", app.getPackageName(), own);

        // a fresh plugin process has no HookManager yet; it is made for this process's thread
        ReflectionHelpers.setStaticField(HookManager.class, "sInstance", null);
        PluginProcessManager.sClient = client;
        client.init(app, 0, PLUGIN, PLUGIN);
    }

    private static ContentProviderHolder addProvider(Object thread, String authority, String pkg, Recorder provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = pkg;
        ContentProviderHolder holder = new ContentProviderHolder(info);
        holder.provider = provider.as(IContentProvider.class);
        ClassLoader loader = ActivityThread.class.getClassLoader();
        Object key = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(loader, "android.app.ActivityThread$ProviderKey"),
                ClassParameter.from(String.class, authority), ClassParameter.from(int.class, 0));
        Object record = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(loader, "android.app.ActivityThread$ProviderClientRecord"),
                ClassParameter.from(String[].class, new String[]{authority}),
                ClassParameter.from(IContentProvider.class, holder.provider),
                ClassParameter.from(android.content.ContentProvider.class, null),
                ClassParameter.from(ContentProviderHolder.class, holder));
        ((Map) ReflectionHelpers.getField(thread, "mProviderMap")).put(key, record);
        return holder;
    }

    private static IBinder hookedBinder(String service) {
        return (IBinder) ((Map) ServiceManager.sCache.get()).get(service);
    }

    private static Bundle value(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        return bundle;
    }

    /** Two keys go to the plugin user's own tables; a Settings.System key is refused. */
    @Test
    public void settingsGoToThePluginUsersTables() throws Exception {
        IContentProvider provider = settingsHolder.provider;
        assertTrue(Proxy.getInvocationHandler(provider) instanceof SettingsProviderHandler);

        // the old call/insert layouts (calling package first), which IContentProvider still has
        assertTrue(provider.call(PLUGIN, "PUT_system", "plugin_volume", value("7")).isEmpty());
        // an insert names the setting in its "name" column and holds the value in "value"
        ContentValues values = new ContentValues();
        values.put("name", "plugin_mode");
        values.put("value", "on");
        assertNull(provider.insert(PLUGIN, Uri.parse("content://settings/global"), values));

        SharedPreferences system = app.getSharedPreferences("settings_system_0", Context.MODE_PRIVATE);
        SharedPreferences global = app.getSharedPreferences("settings_global_0", Context.MODE_PRIVATE);
        assertEquals("7", system.getString("plugin_volume", null));
        assertEquals("on", global.getString("plugin_mode", null));
        assertEquals("7", provider.call(PLUGIN, "GET_system", "plugin_volume", null).getString("plugin_volume"));
        assertEquals("on", provider.call(PLUGIN, "GET_global", "plugin_mode", null).getString("plugin_mode"));
        // fixed answers
        assertEquals("1", provider.call(PLUGIN, "GET_secure", "user_setup_complete", null).getString("user_setup_complete"));
        assertEquals("0", provider.call(PLUGIN, "GET_global", "install_non_market_apps", null).getString("install_non_market_apps"));
        assertTrue(settings.calls.isEmpty());

        // a real Settings.System key is refused: it reaches the real provider, as the host package.
        // Robolectric strips "final" from framework fields, so SettingKeys would find no
        // Settings.System constant here; it gets the key it finds on a device.
        Set<String> keys = new HashSet<String>(Collections.singleton(Settings.System.SCREEN_BRIGHTNESS));
        ReflectionHelpers.setStaticField(SettingKeys.class, "cachedKeys", new SoftReference<Set<String>>(keys));
        provider.call(PLUGIN, "PUT_system", Settings.System.SCREEN_BRIGHTNESS, value("9"));
        assertEquals(1, settings.calls.size());
        assertEquals(app.getPackageName(), settings.calls.get(0)[0]);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS, settings.calls.get(0)[2]);
        assertFalse(system.contains(Settings.System.SCREEN_BRIGHTNESS));
    }

    /** Alarm calls reach the alarm service as the host package, without a WorkSource. */
    @Test
    public void alarmCallsAreRewritten() throws Exception {
        IAlarmManager am = IAlarmManager.Stub.asInterface(hookedBinder(Context.ALARM_SERVICE));
        PendingIntent first = PendingIntent.getBroadcast(app, 1, new Intent("first"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent second = PendingIntent.getBroadcast(app, 2, new Intent("second"), PendingIntent.FLAG_IMMUTABLE);

        am.set(PLUGIN, AlarmManager.RTC, 1000L, 0L, 0L, 0, first, null, null, new WorkSource(), null);
        // no package at all is taken as the calling package too
        am.set(null, AlarmManager.RTC, 2000L, 0L, 0L, 0, second, null, null, null, null);
        am.remove(first, null);

        assertEquals(3, alarm.calls.size());
        for (int i = 0; i < 2; i++) {
            Object[] set = alarm.calls.get(i);
            assertEquals(app.getPackageName(), set[0]);
            assertEquals(i == 0 ? first : second, set[6]);
            assertNull(set[9]);
        }
        // a method without a handle passes unchanged
        assertEquals("remove", alarm.names.get(2));
        assertSame(first, alarm.calls.get(2)[0]);
        assertSame(alarm.binder, am.asBinder());
    }

    /** Two wake locks tracked; WakeLockReleaseTask releases the old one after screen off. */
    @Test
    public void wakeLocksAreTrackedAndReleased() throws Exception {
        IPowerManager pm = IPowerManager.Stub.asInterface(hookedBinder(Context.POWER_SERVICE));
        assertSame(pm, ReflectionHelpers.getField(app.getSystemService(PowerManager.class), "mService"));
        PowerWakeLockHandler handler = (PowerWakeLockHandler) Proxy.getInvocationHandler(pm);
        IBinder fresh = new Binder();
        IBinder old = new Binder();

        pm.acquireWakeLock(fresh, PowerManager.PARTIAL_WAKE_LOCK, "fresh", PLUGIN, new WorkSource(), null, 0, null);
        pm.acquireWakeLock(old, PowerManager.PARTIAL_WAKE_LOCK, "old", PLUGIN, null, null, 0, null);
        for (Object[] acquire : power.calls) {
            assertEquals(app.getPackageName(), acquire[3]);
            assertNull(acquire[4]);
        }
        // "old" was taken more than a minute ago
        handler.pendingBinders.put(old, System.currentTimeMillis() - 61000L);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(3, power.calls.size());
        assertEquals("releaseWakeLock", power.names.get(2));
        assertArrayEquals(new Object[]{old, 32}, power.calls.get(2));

        // the plugin's own release of "old" is answered without a call; "fresh" is released once
        pm.releaseWakeLock(old, 0);
        pm.releaseWakeLock(fresh, 0);
        pm.releaseWakeLock(fresh, 0);
        assertEquals(4, power.calls.size());
        assertArrayEquals(new Object[]{fresh, 0}, power.calls.get(3));
    }

    /** Foreign providers get their own ContentProviderHandler proxy; the host's stay as they are. */
    @Test
    public void providerCallsGoThroughTheirProxies() throws Exception {
        IContentProvider notesProxy = notesHolder.provider;
        IContentProvider mediaProxy = mediaHolder.provider;
        assertTrue(Proxy.getInvocationHandler(notesProxy) instanceof ContentProviderHandler);
        assertNotSame(notesProxy, mediaProxy);
        assertSame(own.service, ownHolder.provider);

        Uri uri = Uri.parse("content://com.other.notes/items");
        notesProxy.insert(PLUGIN, uri, new ContentValues());
        mediaProxy.call(null, "scan", "all", null);
        assertEquals(app.getPackageName(), notes.calls.get(0)[0]);
        assertSame(uri, notes.calls.get(0)[1]);
        assertEquals(app.getPackageName(), media.calls.get(0)[0]);
        assertEquals("scan", media.calls.get(0)[1]);

        // a first argument that is not a package passes as it is
        AttributionSource source = new AttributionSource.Builder(1000).setPackageName(PLUGIN).build();
        notesProxy.query(source, uri, null, null, null);
        assertSame(source, notes.calls.get(1)[0]);
        assertSame(notes.binder, notesProxy.asBinder());
    }
}
