package com.selredex.helper.compat;

import android.content.pm.PackageInfo;

/** A PackageInfo that also carries the enabled flag kept in a plugin's install-info file. */
public class CustPackageInfo extends PackageInfo {
    public int enabledFlag;
}
