package com.selredex.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.selredex.double_another.core.PluginProcessManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Which packages run as plugins in this process (PluginProcessManager, client PackageFilter)
 * and which of them the settings hook may serve (process PackageFilter, PackageSets, SettingKeys).
 */
@RunWith(RobolectricTestRunner.class)
public class PackageFilterTest {

    private static final String GMS = "com.google.android.gms";
    private static final String VENDING = "com.android.vending";
    private static final String NOTES = "org.example.notes";

    @Before
    public void setUp() throws Exception {
        for (String pkg : new String[]{GMS, VENDING, NOTES}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        forgetPluginApplications();
        // As ClientBootstrap.prepare does in a plugin process.
        com.selredex.double_another.client.PackageFilter.createInstance();
    }

    @After
    public void tearDown() throws Exception {
        forgetPluginApplications();
    }

    /** The process-wide plugin state outlives the test's Application. */
    private static void forgetPluginApplications() throws Exception {
        Field apps = PluginProcessManager.class.getDeclaredField("sPluginApplications");
        apps.setAccessible(true);
        ((Map) apps.get(null)).clear();
        Field first = PluginProcessManager.class.getDeclaredField("sDefaultPackageName");
        first.setAccessible(true);
        first.set(null, null);
    }

    @Test
    public void pluginPackagesOfThisProcessAreRecognised() {
        com.selredex.double_another.client.PackageFilter filter =
                com.selredex.double_another.client.PackageFilter.getInstance();
        assertFalse(filter.isPluginPackage(NOTES));

        Application notes = PluginProcessManager.getPluginContext(NOTES);
        assertNotNull(notes);
        assertSame(notes, PluginProcessManager.getPluginContext(NOTES));
        assertNotNull(PluginProcessManager.getPluginContext(GMS));
        assertNull(PluginProcessManager.getPluginContext("org.example.not.installed"));
        assertTrue(filter.isPluginPackage(NOTES));
        assertTrue(filter.isPluginPackage(GMS));
        assertFalse(filter.isPluginPackage("org.example.not.installed"));
        assertFalse(filter.isPluginPackage(null));
    }

    /**
     * The settings hook serves only a process whose package is on the known list. (Its refusal of
     * Settings.System keys cannot be seen here: Robolectric's instrumentation drops the final
     * modifier of framework fields, so SettingKeys finds no key.)
     */
    @Test
    public void onlyKnownPackagesHaveTheirSettingsServed() throws Exception {
        assertFalse(PackageFilter.isPackageAllowed(false, "font_scale"));
        PluginProcessManager.getPluginContext(NOTES);
        PluginProcessManager.getPluginContext(GMS);
        assertFalse(PackageFilter.isPackageAllowed(false, "font_scale"));
        for (String pkg : new String[]{GMS, VENDING}) {
            forgetPluginApplications();
            PluginProcessManager.getPluginContext(pkg);
            assertTrue(pkg, PackageFilter.isPackageAllowed(false, "font_scale"));
            assertTrue(pkg, PackageFilter.isPackageAllowed(true, "my_own_key"));
        }
    }
}
