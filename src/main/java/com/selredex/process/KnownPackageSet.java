/*
 * Union of the Google and store package sets, used as PackageFilter's whitelist.
 */
package com.selredex.process;

import java.util.HashSet;

final class KnownPackageSet extends HashSet {
    KnownPackageSet() {
        addAll(PackageSets.googlePackages);
        addAll(PackageSets.storePackages);
    }
}
