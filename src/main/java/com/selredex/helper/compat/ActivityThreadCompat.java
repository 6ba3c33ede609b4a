package com.selredex.helper.compat;

import ref.android.app.ActivityThreadRef;

/** The current android.app.ActivityThread of this process, as an Object (hidden class). */
public final class ActivityThreadCompat {

    private ActivityThreadCompat() {
    }

    public static Object currentActivityThread() {
        return ActivityThreadRef.currentActivityThread.invoke();
    }
}
