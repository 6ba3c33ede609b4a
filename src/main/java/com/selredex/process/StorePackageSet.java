/*
 * Fixed set of app store and companion app package names, merged into KnownPackageSet's whitelist.
 */
package com.selredex.process;

import java.util.HashSet;

final class StorePackageSet extends HashSet {
    StorePackageSet() {
        add("com.android.vending");
        add("com.google.android.play.games");
        add("com.google.android.wearable.app");
        add("com.google.android.wearable.app.cn");
    }

}
