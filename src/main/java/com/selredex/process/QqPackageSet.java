/*
 * One-element set of a messaging app's package name, exposed as PackageSets.qqPackages.
 */
package com.selredex.process;

import java.util.HashSet;

final class QqPackageSet extends HashSet {
    QqPackageSet() {
        add("com.tencent.mobileqq");
    }
}
