/*
 * Fixed set of Google framework and service package names, filled once in the constructor; it
 * reaches the whitelist through PackageSets.googlePackages and KnownPackageSet.
 */
package com.selredex.process;

import java.util.HashSet;

/**
 * A raw HashSet, so contains accepts any object, but only these strings match.
 */
final class GooglePackageSet extends HashSet {


    GooglePackageSet() {
        add("com.google.android.gsf");
        add("com.google.android.gms");
        add("com.google.android.gsf.login");
        add("com.google.android.backuptransport");
        add("com.google.android.backup");
        add("com.google.android.configupdater");
        add("com.google.android.syncadapters.contacts");
        add("com.google.android.feedback");
        add("com.google.android.onetimeinitializer");
        add("com.google.android.partnersetup");
        add("com.google.android.setupwizard");
        add("com.google.android.syncadapters.calendar");
    }
}
