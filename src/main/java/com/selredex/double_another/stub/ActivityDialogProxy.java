/*
 * Declares sixty empty static subclasses, P0 to P59, of ActivityDialogProxy. ActivityDialogProxy
 * adds nothing of its own to ActivityProxy. Each subclass therefore inherits its onCreate, which
 * finishes the activity at once. They differ from each other and from ActivityProxy's own P
 * classes only by class name.
 */
package com.selredex.double_another.stub;

/**
 * Public and not abstract, so the framework can create it and each subclass through the implicit
 * no-argument constructor.
 */
public class ActivityDialogProxy extends ActivityProxy {
    
    /**
     * Static, so it needs no outer instance, and empty, so it acts exactly like its parent; the
     * numbering runs from P0 without gaps.
     */
    public static class P0 extends ActivityDialogProxy {
    }

    public static class P1 extends ActivityDialogProxy {
    }

    public static class P2 extends ActivityDialogProxy {
    }

    public static class P3 extends ActivityDialogProxy {
    }

    public static class P4 extends ActivityDialogProxy {
    }

    public static class P5 extends ActivityDialogProxy {
    }

    public static class P6 extends ActivityDialogProxy {
    }

    public static class P7 extends ActivityDialogProxy {
    }

    public static class P8 extends ActivityDialogProxy {
    }

    public static class P9 extends ActivityDialogProxy {
    }

    /**
     * From here the names take two digits, but the numbers still rise by one per class.
     */
    public static class P10 extends ActivityDialogProxy {
    }

    public static class P11 extends ActivityDialogProxy {
    }

    public static class P12 extends ActivityDialogProxy {
    }

    public static class P13 extends ActivityDialogProxy {
    }

    public static class P14 extends ActivityDialogProxy {
    }

    public static class P15 extends ActivityDialogProxy {
    }

    public static class P16 extends ActivityDialogProxy {
    }

    public static class P17 extends ActivityDialogProxy {
    }

    public static class P18 extends ActivityDialogProxy {
    }

    public static class P19 extends ActivityDialogProxy {
    }

    public static class P20 extends ActivityDialogProxy {
    }

    public static class P21 extends ActivityDialogProxy {
    }

    public static class P22 extends ActivityDialogProxy {
    }

    public static class P23 extends ActivityDialogProxy {
    }

    public static class P24 extends ActivityDialogProxy {
    }

    public static class P25 extends ActivityDialogProxy {
    }

    public static class P26 extends ActivityDialogProxy {
    }

    public static class P27 extends ActivityDialogProxy {
    }

    public static class P28 extends ActivityDialogProxy {
    }

    public static class P29 extends ActivityDialogProxy {
    }

    public static class P30 extends ActivityDialogProxy {
    }

    public static class P31 extends ActivityDialogProxy {
    }

    public static class P32 extends ActivityDialogProxy {
    }

    public static class P33 extends ActivityDialogProxy {
    }

    public static class P34 extends ActivityDialogProxy {
    }

    public static class P35 extends ActivityDialogProxy {
    }

    public static class P36 extends ActivityDialogProxy {
    }

    public static class P37 extends ActivityDialogProxy {
    }

    public static class P38 extends ActivityDialogProxy {
    }

    public static class P39 extends ActivityDialogProxy {
    }

    public static class P40 extends ActivityDialogProxy {
    }

    public static class P41 extends ActivityDialogProxy {
    }

    public static class P42 extends ActivityDialogProxy {
    }

    public static class P43 extends ActivityDialogProxy {
    }

    public static class P44 extends ActivityDialogProxy {
    }

    public static class P45 extends ActivityDialogProxy {
    }

    public static class P46 extends ActivityDialogProxy {
    }

    public static class P47 extends ActivityDialogProxy {
    }

    public static class P48 extends ActivityDialogProxy {
    }

    public static class P49 extends ActivityDialogProxy {
    }

    public static class P50 extends ActivityDialogProxy {
    }

    public static class P51 extends ActivityDialogProxy {
    }

    public static class P52 extends ActivityDialogProxy {
    }

    public static class P53 extends ActivityDialogProxy {
    }

    public static class P54 extends ActivityDialogProxy {
    }

    public static class P55 extends ActivityDialogProxy {
    }

    public static class P56 extends ActivityDialogProxy {
    }

    public static class P57 extends ActivityDialogProxy {
    }

    public static class P58 extends ActivityDialogProxy {
    }

    /**
     * Last of the sixty; adding more means a new nested class with the next number.
     */
    public static class P59 extends ActivityDialogProxy {
    }
}
