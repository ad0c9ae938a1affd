package com.ixvoza.netperform.data;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Process;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The top ten apps of a network, from the per-app statistics the platform keeps.
 */
@Config(shadows = {NetworkStatsShadows.Manager.class, NetworkStatsShadows.Stats.class})
public class TopTenAppsTest extends HostTestBase {

    private static class Listener implements TopTenAppsRequestListener {
        final AtomicReference<LinkedHashMap<String, Double>> apps = new AtomicReference<>();
        final List<NetPerformData.TopTenRequestFailedReason> failures = new ArrayList<>();

        @Override
        public void onRequestFinished(LinkedHashMap<String, Double> result) {
            apps.set(result);
        }

        @Override
        public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) {
            failures.add(reason);
        }
    }

    /**
     * An installed app with its label, and its traffic on the network.
     */
    private void app(int uid, String label, int networkType, long bytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app" + uid;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, info.packageName);
        NetworkStatsShadows.book(networkType, uid, bytes, 0);
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private NetPerformData startedWithUsageAccess() throws Exception {
        NetworkStatsShadows.publish();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        startedSdk();
        NetPerformContext.start(null);
        return NetPerformData.getInstance();
    }

    @Test
    public void theTenLargestAppsOfTheNetworkInOrder() throws Exception {
        // Apps in ascending order, the largest two tied: the smallest two must drop out.
        for (int i = 1; i <= 11; i++) {
            app(10100 + i, "App " + i, ConnectivityManager.TYPE_WIFI, i * 100L);
        }
        app(10112, "App 12", ConnectivityManager.TYPE_WIFI, 1100);
        app(10200, "Mobile app", ConnectivityManager.TYPE_MOBILE, 5000);
        NetPerformData data = startedWithUsageAccess();

        Listener listener = new Listener();
        data.requestTopTenAppsWifi(listener);
        await(() -> listener.apps.get() != null);

        List<String> names = new ArrayList<>(listener.apps.get().keySet());
        List<String> expected = new ArrayList<>();
        for (int i = 10; i >= 3; i--) {
            expected.add("App " + i);
        }
        assertEquals(new HashSet<>(Arrays.asList("App 11", "App 12")), new HashSet<>(names.subList(0, 2)));
        assertEquals(expected, names.subList(2, 10));
        // Shares of all Wi-Fi traffic: 1100 of 7700 bytes.
        assertEquals(100.0 / 7, listener.apps.get().get("App 12"), 0.001);

        Listener mobile = new Listener();
        data.requestTopTenAppsMobile(mobile, 7);
        await(() -> mobile.apps.get() != null);
        // Apps without mobile traffic fill the list with 0 %.
        assertEquals("Mobile app", mobile.apps.get().keySet().iterator().next());
        assertEquals(100.0, mobile.apps.get().get("Mobile app"), 0.0);
        assertEquals(10, mobile.apps.get().size());
    }

    /**
     * The worker's app usage block names an app by its label.
     */
    @Test
    public void theAppUsageBlockNamesAnAppByItsLabel() throws Exception {
        app(10150, "Some app", ConnectivityManager.TYPE_WIFI, 1000);
        startedWithUsageAccess();

        StringBuilder trace = new StringBuilder();
        try {
            TMCoreMediator.getWorker().appendTrace(trace);
        } finally {
            // The booked traffic is static; the other cases count every booked app.
            NetworkStatsShadows.Manager.reset();
        }
        assertTrue(trace.toString(), trace.toString().contains("{\"uid\":10150,\"name\":\"Some app\""));
    }

    @Test
    public void withoutUsageAccessTheRequestFailsWithItsReason() throws Exception {
        usageAccess(AppOpsManager.MODE_DEFAULT);
        startedSdk();
        NetPerformContext.start(null);
        Listener listener = new Listener();
        assertNull(NetPerformData.getInstance().requestTopTenAppsMobile(listener));
        assertEquals("[MISSING_USAGE_STATS_PERMISSIONS_MANIFEST]", listener.failures.toString());
    }
}
