/*
 * Activity whose onCreate ends the activity as soon as it starts, plus sixty empty static
 * subclasses, P0 to P59, that inherit that behaviour under separate class names.
 */
package com.selredex.double_another.stub;

import android.app.Activity;
import android.os.Bundle;

/**
 * Public and concrete, so both it and its subclasses can be created through the implicit
 * no-argument constructor.
 */
public class ActivityProxy extends Activity {
    
    /**
     * Each numbered class only extends its parent, so any change to onCreate below applies to all
     * sixty at once.
     */
    public static class P0 extends ActivityProxy {
    }

    public static class P1 extends ActivityProxy {
    }

    public static class P2 extends ActivityProxy {
    }

    public static class P3 extends ActivityProxy {
    }

    public static class P4 extends ActivityProxy {
    }

    public static class P5 extends ActivityProxy {
    }

    public static class P6 extends ActivityProxy {
    }

    public static class P7 extends ActivityProxy {
    }

    public static class P8 extends ActivityProxy {
    }

    public static class P9 extends ActivityProxy {
    }

    public static class P10 extends ActivityProxy {
    }

    public static class P11 extends ActivityProxy {
    }

    public static class P12 extends ActivityProxy {
    }

    public static class P13 extends ActivityProxy {
    }

    public static class P14 extends ActivityProxy {
    }

    public static class P15 extends ActivityProxy {
    }

    public static class P16 extends ActivityProxy {
    }

    public static class P17 extends ActivityProxy {
    }

    public static class P18 extends ActivityProxy {
    }

    public static class P19 extends ActivityProxy {
    }

    public static class P20 extends ActivityProxy {
    }

    public static class P21 extends ActivityProxy {
    }

    public static class P22 extends ActivityProxy {
    }

    public static class P23 extends ActivityProxy {
    }

    public static class P24 extends ActivityProxy {
    }

    public static class P25 extends ActivityProxy {
    }

    public static class P26 extends ActivityProxy {
    }

    public static class P27 extends ActivityProxy {
    }

    public static class P28 extends ActivityProxy {
    }

    public static class P29 extends ActivityProxy {
    }

    public static class P30 extends ActivityProxy {
    }

    public static class P31 extends ActivityProxy {
    }

    public static class P32 extends ActivityProxy {
    }

    public static class P33 extends ActivityProxy {
    }

    public static class P34 extends ActivityProxy {
    }

    public static class P35 extends ActivityProxy {
    }

    public static class P36 extends ActivityProxy {
    }

    public static class P37 extends ActivityProxy {
    }

    public static class P38 extends ActivityProxy {
    }

    public static class P39 extends ActivityProxy {
    }

    public static class P40 extends ActivityProxy {
    }

    public static class P41 extends ActivityProxy {
    }

    public static class P42 extends ActivityProxy {
    }

    public static class P43 extends ActivityProxy {
    }

    public static class P44 extends ActivityProxy {
    }

    public static class P45 extends ActivityProxy {
    }

    public static class P46 extends ActivityProxy {
    }

    public static class P47 extends ActivityProxy {
    }

    public static class P48 extends ActivityProxy {
    }

    public static class P49 extends ActivityProxy {
    }

    public static class P50 extends ActivityProxy {
    }

    public static class P51 extends ActivityProxy {
    }

    public static class P52 extends ActivityProxy {
    }

    public static class P53 extends ActivityProxy {
    }

    public static class P54 extends ActivityProxy {
    }

    public static class P55 extends ActivityProxy {
    }

    public static class P56 extends ActivityProxy {
    }

    public static class P57 extends ActivityProxy {
    }

    public static class P58 extends ActivityProxy {
    }

    public static class P59 extends ActivityProxy {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so nothing saved by an earlier instance is
        // restored.
        super.onCreate(null);
        // finish inside onCreate ends the activity before it is shown, and the lifecycle goes on
        // to onDestroy.
        finish();
    }
}
