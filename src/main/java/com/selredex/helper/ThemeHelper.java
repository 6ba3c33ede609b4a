package com.selredex.helper;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the window attributes of a plugin activity's theme, through PluginResourceCache, so the
 * router can tell a translucent or floating activity from an opaque one.
 */
public final class ThemeHelper {

    /** The styled attributes of one theme, indexed like the attrs array they were asked with. */
    public static final class ThemeInfo {
        public final TypedArray attrs;

        ThemeInfo(TypedArray attrs) {
            this.attrs = attrs;
        }
    }

    private static ThemeHelper sInstance;

    private ThemeHelper() {
    }

    public static synchronized void init(Context context) {
        PluginResourceCache.init(context);
        if (sInstance == null) {
            sInstance = new ThemeHelper();
        }
    }

    public static synchronized ThemeHelper getInstance() {
        return sInstance;
    }

    /** Returns null when the package cannot be opened or the theme is not found. */
    public ThemeInfo getThemeInfo(String packageName, int themeRes, int[] attrs) {
        PluginResourceCache.StyledAttributes styled = PluginResourceCache.getInstance()
                .obtainAttributes(packageName, themeRes, attrs);
        if (styled == null) {
            return null;
        }
        return new ThemeInfo(styled.attributes);
    }
}
