/*
 * Writes a PackageInfo for p.one to a file with writeInstallInfo and reads it back with
 * readInstallInfo, checking that the name, version name, uid and versionCode survive. uid 1010123
 * and versionCode 2010400 both exceed 65535, so they would not survive being stored in 16 bits.
 * The true passed to writeInstallInfo comes back as enabledFlag 1.
 */
package com.selredex.helper;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.selredex.helper.compat.CustPackageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A plugin's install-info file, as writeInstallInfo writes it and readInstallInfo reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void installInfoKeepsUidAndVersionCodeAbove65535() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "p.one";
        info.versionName = "2.1";
        info.versionCode = 2010400;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = "/data/app/p.one/base.apk";
        info.applicationInfo.nativeLibraryDir = "/data/app/p.one/lib";
        info.applicationInfo.uid = 1010123;
        File file = new File(folder.getRoot(), "p.one.info");
        BitmapHelper.writeInstallInfo(info, file.getPath(), true);

        CustPackageInfo read = BitmapHelper.readInstallInfo(file);
        assertEquals("p.one", read.packageName);
        assertEquals("2.1", read.versionName);
        assertEquals(1, read.enabledFlag);
        assertEquals(1010123, read.applicationInfo.uid);
        assertEquals(2010400, read.versionCode);
    }
}
