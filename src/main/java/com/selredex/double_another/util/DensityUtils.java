package com.selredex.double_another.util;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /** Density-independent pixels to pixels on this screen, rounded to the nearest pixel. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
