/*
 * Tests that ShareComponentManager's static calls switch the host's manifest share aliases
 * (magic.share_ plus a package, and magic.share_remain.apps) on and off, and keep its static
 * shareTargets map in step. setUp registers two fake image-SEND activities in Robolectric's
 * package manager, clears shareTargets and creates CoreService. tearDown destroys the service and
 * clears the map again, because the static map would otherwise carry entries into the next test.
 * Assertions read each alias's enabled setting through state and the host activities that resolve
 * through hostShareEntries.
 */
package com.selredex.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.selredex.double_another.CoreService;
import com.selredex.double_another.plugin.IPluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The share entries of the manifest (magic.share_*) follow the plugins that can share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareComponentManagerTest {

    /**
     * MM has an alias of its own; NOTES has none, so it can only be served by the remain.apps
     * entry, as the second test shows.
     */
    private static final String MM = "com.tencent.mm";
    private static final String NOTES = "org.example.notes";

    private ServiceController<CoreService> coreService;
    private Context app;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // Both activities exist before CoreService is created and before any scan, so
        // hasShareActivities finds them as SEND handlers.
        addShareActivity(MM, MM + ".ShareImgUI");
        addShareActivity(NOTES, NOTES + ".ShareActivity");
        ShareComponentManager.shareTargets.clear();
        coreService = Robolectric.buildService(CoreService.class).create();
    }

    @After
    public void tearDown() {
        coreService.destroy();
        ShareComponentManager.shareTargets.clear();
    }

    private void addShareActivity(String pkg, String cls) throws Exception {
        ShadowPackageManager spm = shadowOf(pm);
        ComponentName cn = new ComponentName(pkg, cls);
        spm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        spm.addIntentFilterForActivity(cn, filter);
    }

    private int state(String alias) {
        // DEFAULT means no setting was ever written; ENABLED and DISABLED mean the manager wrote
        // one explicitly.
        return pm.getComponentEnabledSetting(new ComponentName(app.getPackageName(), alias));
    }

    /** The host's share entries that answer a SEND of an image. */
    private Set<String> hostShareEntries() {
        // setPackage limits resolution to the host's own activities, so the fake MM and NOTES
        // activities are not counted and disabled aliases drop out.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(app.getPackageName());
        Set<String> names = new HashSet<String>();
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void enableAndDisableShareSwitchTheManifestEntries() {
        ShareComponentManager.enableShare(app, MM);
        ShareComponentManager.enableShare(app, NOTES);
        // After these three calls, MM's alias and remain.apps are enabled, while the katana alias,
        // never asked for, is still DEFAULT.
        ShareComponentManager.enableShare(app, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_" + MM));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_remain.apps"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("magic.share_com.facebook.katana"));
        assertTrue(ShareComponentManager.shareTargets.containsKey(MM));
        assertTrue(ShareComponentManager.shareTargets.containsKey(NOTES));
        Set<String> entries = hostShareEntries();
        assertTrue(entries.toString(), entries.contains("magic.share_" + MM));
        assertTrue(entries.contains("magic.share_remain.apps"));
        assertFalse(entries.contains("magic.share_com.facebook.katana"));

        // Disabling writes DISABLED rather than restoring DEFAULT, and removes only MM's key, so
        // NOTES stays a target.
        ShareComponentManager.disableShare(app, MM);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_" + MM));
        assertFalse(ShareComponentManager.shareTargets.containsKey(MM));
        assertFalse(hostShareEntries().contains("magic.share_" + MM));
        assertTrue(ShareComponentManager.shareTargets.containsKey(NOTES));
    }

    @Test
    public void updateComponentStatesFollowsThePluginsThatShare() throws Exception {
        // The service's binder is used in-process to get the plugin manager that
        // hasShareActivities queries.
        IPluginManager manager = IPluginManager.Stub.asInterface(coreService.get().onBind(new Intent()));
        // the host's own share entry, now on, is no sharing app
        ShareComponentManager.enableShare(app, MM);
        // The host also answers image SENDs through MM's alias, but it is not added as a target.
        assertTrue(ShareComponentManager.hasShareActivities(app, manager));
        assertFalse(ShareComponentManager.shareTargets.containsKey(app.getPackageName()));
        assertTrue(ShareComponentManager.shareTargets.containsKey(MM));
        assertTrue(ShareComponentManager.shareTargets.containsKey(NOTES));

        // Every alias gets an explicit state: MM's alias is a target, so ENABLED. Facebook and
        // Instagram have no target, so DISABLED. NOTES is an unlisted target, so remain.apps is
        // ENABLED.
        ShareComponentManager.updateComponentStates(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_" + MM));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_com.facebook.katana"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_com.instagram.android"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_remain.apps"));

        // Only listed packages left: the remain entry goes off.
        ShareComponentManager.shareTargets.remove(NOTES);
        // With only MM left, and MM having its own alias, nothing needs remain.apps, so it is
        // switched to DISABLED.
        ShareComponentManager.updateComponentStates(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("magic.share_remain.apps"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("magic.share_" + MM));
    }
}
