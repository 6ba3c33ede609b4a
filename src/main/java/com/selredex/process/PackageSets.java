/*
 * Single shared instances of the package and action sets; KnownPackageSet copies the Google and
 * store sets when it is built.
 */
package com.selredex.process;

import java.util.Set;

public final class PackageSets {

    public static final Set qqPackages = new QqPackageSet();
    public static final Set googlePackages = new GooglePackageSet();
    public static final Set storePackages = new StorePackageSet();
    public static final Set intentActions = new IntentActionSet();
}
