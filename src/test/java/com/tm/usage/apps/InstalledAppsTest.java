package com.tm.usage.apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hub's list of installed packages follows the platform's package broadcasts.
 */
public class InstalledAppsTest extends HostTestBase {

    private static boolean listed(String name) {
        for (AppInfoCollector.PackageDetails details : TMCoreMediator.getInstance().getInstalledApps()) {
            if (name.equals(details.packageName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anAddedPackageIsListedRightAway() throws Exception {
        startedSdk();
        assertFalse(TMCoreMediator.getInstance().getInstalledApps().isEmpty());
        assertFalse(listed("com.example.newapp"));

        PackageInfo newApp = new PackageInfo();
        newApp.packageName = "com.example.newapp";
        shadowOf(app.getPackageManager()).installPackage(newApp);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newapp")));
        ShadowLooper.idleMainLooper();
        assertTrue(listed("com.example.newapp"));
    }
}
