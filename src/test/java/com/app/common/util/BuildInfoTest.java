/*
 * Checks BuildInfo under Robolectric: how version names compare, how an app alias maps to a
 * package name, and how an app counts as available. An app is available either through an
 * installed package or through an activity registered for a URL scheme in the shadow package
 * manager.
 */
package com.app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildInfoTest {
    @Test
    public void versionNamesCompareNumberByNumberOnlyWhenBothHaveThreeParts() {
        // Parts compare as numbers: 10 beats 9 here, where a text comparison would put "1.9.0"
        // first.
        assertEquals(1, BuildInfo.compareVersionNames("1.10.0", "1.9.0"));
        assertEquals(-1, BuildInfo.compareVersionNames("2.0.0", "2.0.0.1"));
        assertEquals(0, BuildInfo.compareVersionNames("2.0.0.0", "2.0.0"));
        assertEquals(0, BuildInfo.compareVersionNames("2.1", "1.0.0"));
        assertEquals(0, BuildInfo.compareVersionNames(null, "1.0.0"));
    }

    @Test
    public void anAppIsAvailableByAnyOfItsPackagesOrByItsScheme() throws Exception {
        assertEquals("com.tencent.mm", BuildInfo.getTargetPackageName("WeChat"));
        assertEquals("com.example.app", BuildInfo.getTargetPackageName("com.example.app"));
        assertNull(BuildInfo.getTargetPackageName("nosuchapp"));

        // The alias counts as unavailable until a package with its mapped name is installed.
        assertFalse(BuildInfo.isAppAvailable("zentafen"));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.tantu.zzc";
        shadowOf(pm).installPackage(installed);
        assertTrue(BuildInfo.isAppAvailable("zentafen"));

        assertFalse(BuildInfo.isAppAvailable("alipays://platformapi/startapp"));
        ComponentName alipay = new ComponentName("com.example.pay", "com.example.pay.Main");
        shadowOf(pm).addActivityIfNotPresent(alipay);
        // The test registers an ACTION_VIEW filter with CATEGORY_DEFAULT and the scheme, which
        // makes the scheme URL resolve to an activity.
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("alipays");
        shadowOf(pm).addIntentFilterForActivity(alipay, scheme);
        assertTrue(BuildInfo.isAppAvailable("alipays://platformapi/startapp"));
        // an alias whose package is missing falls back to its scheme
        assertTrue(BuildInfo.isAppAvailable("alipays"));
    }
}
