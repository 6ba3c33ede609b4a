/*
 * Creates CoreService before each test and destroys it after, so every report has a running plugin
 * manager to reach. The test reports launches, then reads their counts from AppStatistics under
 * "launch_plugin_activity:" plus the tag. It also checks that resetting one key affects only that
 * key.
 */
package com.selredex.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selredex.double_another.CoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Launch reports reach the plugin manager, which counts them in AppStatistics.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchReporterTest {

    /**
     * Kept so that tearDown destroys the same service instance that setUp created.
     */
    private ServiceController<CoreService> coreService;

    @Before
    public void setUp() {
        coreService = Robolectric.buildService(CoreService.class).create();
    }

    @After
    public void tearDown() {
        coreService.destroy();
    }

    @Test
    public void launchReportsAreCountedPerTag() {
        Context app = RuntimeEnvironment.getApplication();
        LaunchReporter.reportLaunch("com.a");
        LaunchReporter.reportLaunch("com.a");
        LaunchReporter.reportLaunch("com.b");
        // A null tag is counted under the bare key with no suffix, as the assertion on
        // "launch_plugin_activity" shows.
        LaunchReporter.reportLaunch(null);
        assertEquals(2, AppStatistics.getCount(app, "launch_plugin_activity:com.a"));
        assertEquals(1, AppStatistics.getCount(app, "launch_plugin_activity:com.b"));
        assertEquals(1, AppStatistics.getCount(app, "launch_plugin_activity"));

        // A reset counts from zero again, and leaves the other keys alone.
        AppStatistics.reset(app, "launch_plugin_activity:com.a");
        assertEquals(0, AppStatistics.getCount(app, "launch_plugin_activity:com.a"));
        // After the reset, counting starts again from zero, so one report reads 1.
        LaunchReporter.reportLaunch("com.a");
        assertEquals(1, AppStatistics.getCount(app, "launch_plugin_activity:com.a"));
        assertEquals(1, AppStatistics.getCount(app, "launch_plugin_activity:com.b"));
    }
}
