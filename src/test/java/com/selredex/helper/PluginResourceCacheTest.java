package com.selredex.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selredex.double_another.CoreService;
import com.selredex.double_another.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The router reads a plugin activity's window attributes through ThemeHelper and
 * PluginResourceCache, to tell translucent and floating activities from opaque ones.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginResourceCacheTest {

    @Test
    public void themesAreReadPerPackageAndCached() {
        // CoreService's router initialises ThemeHelper on attach.
        ServiceController<CoreService> coreService = Robolectric.buildService(CoreService.class).create();
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            int[] window = {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating};
            ThemeHelper themes = ThemeHelper.getInstance();

            ThemeHelper.ThemeInfo translucent = themes.getThemeInfo(pkg, R.style.DroidPluginTheme, window);
            assertTrue(translucent.attrs.getBoolean(0, false));
            assertFalse(translucent.attrs.getBoolean(1, false));
            ThemeHelper.ThemeInfo dialog = themes.getThemeInfo(pkg, R.style.DroidPluginThemeDialog, window);
            assertTrue(dialog.attrs.getBoolean(1, false));

            // The same attribute array hits the cache; an equal copy is looked up again.
            assertSame(translucent.attrs, themes.getThemeInfo(pkg, R.style.DroidPluginTheme, window).attrs);
            assertNotSame(translucent.attrs, themes.getThemeInfo(pkg, R.style.DroidPluginTheme, window.clone()).attrs);

            assertNull(themes.getThemeInfo("org.example.not.installed", R.style.DroidPluginTheme, window));
        } finally {
            coreService.destroy();
        }
    }
}
