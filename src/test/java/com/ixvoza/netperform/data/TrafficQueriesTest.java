package com.ixvoza.netperform.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.tm.util.DbSerializer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public traffic queries on the traffic the run creates: the platform counters and the
 * active network.
 */
public class TrafficQueriesTest extends HostTestBase {

    private void onNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, type == ConnectivityManager.TYPE_MOBILE ? 13 : 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void counters(int totalRx, int totalTx, int mobileRx, int mobileTx) {
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
    }

    @Test
    public void todaysUsageFollowsTheCountersOnEachNetwork() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        counters(1000, 1000, 100, 100);
        startedSdk();
        NetPerformContext.start(null);
        NetPerformData data = NetPerformData.getInstance();
        assertTrue(data.isDataAvailable());

        counters(5000, 2000, 100, 100);
        assertEquals(Long.valueOf(5000), data.getDataUsageWifiToday());
        assertEquals(Long.valueOf(0), data.getDataUsageMobileToday());

        onNetwork(ConnectivityManager.TYPE_MOBILE);
        data.getDataUsageMobileToday();
        counters(9000, 3000, 3100, 1100);
        assertEquals(Long.valueOf(4000), data.getDataUsageMobileToday());
        assertEquals(Long.valueOf(5000), data.getDataUsageWifiToday());
    }

    private static class DaysListener implements DataRequestListener {
        final AtomicReference<TreeMap<Long, Long>> days = new AtomicReference<>();

        @Override
        public void onRequestFinished(TreeMap<Long, Long> result) {
            days.set(result);
        }
    }

    private NetPerformData startedOnWifi() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        counters(1000, 1000, 100, 100);
        startedSdk();
        NetPerformContext.start(null);
        return NetPerformData.getInstance();
    }

    @Test
    public void past30DaysGiveEachDayItsTraffic() throws Exception {
        NetPerformData data = startedOnWifi();
        counters(2500, 1000, 100, 100);
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        data.getDataUsageWifiToday();
        counters(3500, 1200, 1100, 300);

        DaysListener wifi = new DaysListener();
        DaysListener mobile = new DaysListener();
        data.requestDataUsageWifiPast30Days(wifi);
        data.requestDataUsageMobilePast30Days(mobile);
        await(() -> wifi.days.get() != null && mobile.days.get() != null);

        assertEquals(31, wifi.days.get().size());
        assertEquals(Long.valueOf(1500), wifi.days.get().lastEntry().getValue());
        assertEquals(Long.valueOf(1200), mobile.days.get().lastEntry().getValue());
        for (Map.Entry<Long, Long> day : wifi.days.get().headMap(wifi.days.get().lastKey()).entrySet()) {
            assertEquals(Long.valueOf(0), day.getValue());
        }
    }

    /**
     * The requests' tasks wait until the test runs them: one request is cancelled before its task
     * runs, one after its task ran but before its result reached the main thread.
     */
    @Test
    public void aCancelledRequestCallsNoListener() throws Exception {
        NetPerformData data = startedOnWifi();
        List<Runnable> tasks = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        DaysListener beforeRun = new DaysListener();
        assertTrue(data.requestDataUsageWifiPast30Days(beforeRun).cancelRequest());
        DaysListener afterRun = new DaysListener();
        DataRequest request = data.requestDataUsageWifiPast30Days(afterRun);
        DaysListener control = new DaysListener();
        data.requestDataUsageWifiPast30Days(control);
        for (Runnable task : tasks) {
            task.run();
        }
        request.cancelRequest();
        ShadowLooper.idleMainLooper();
        assertNotNull(control.days.get());
        assertNull(beforeRun.days.get());
        assertNull(afterRun.days.get());
    }

    /**
     * The platform clock (com.tm.platform) is instrumented, so the test sets the time of day.
     */
    @Test
    @Config(instrumentedPackages = "com.tm.platform")
    public void trafficOnEachSideOfMidnightGoesToItsDay() throws Exception {
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        evening.set(Calendar.MINUTE, 50);
        SystemClock.setCurrentTimeMillis(evening.getTimeInMillis());
        NetPerformData data = startedOnWifi();
        counters(2000, 1000, 100, 100);
        assertEquals(Long.valueOf(1000), data.getDataUsageWifiToday());

        // The sample after midnight closes the day: traffic counted later is the new day's.
        SystemClock.setCurrentTimeMillis(evening.getTimeInMillis() + 15 * 60 * 1000L);
        assertEquals(Long.valueOf(0), data.getDataUsageWifiToday());
        counters(2300, 1200, 100, 100);
        assertEquals(Long.valueOf(500), data.getDataUsageWifiToday());
        DaysListener wifi = new DaysListener();
        data.requestDataUsageWifiPast30Days(wifi);
        await(() -> wifi.days.get() != null);
        assertEquals(Long.valueOf(500), wifi.days.get().lastEntry().getValue());
        assertEquals(Long.valueOf(1000), wifi.days.get().lowerEntry(wifi.days.get().lastKey()).getValue());
    }

    @Test
    public void resetsClearTheTrafficCounted() throws Exception {
        NetPerformData data = startedOnWifi();
        counters(3000, 1000, 100, 100);
        assertEquals(Long.valueOf(2000), data.getDataUsageWifiToday());

        data.resetNetworkCounters();
        assertEquals(Long.valueOf(0), data.getDataUsageWifiToday());
        counters(3500, 1000, 100, 100);
        assertEquals(Long.valueOf(500), data.getDataUsageWifiToday());

        // Stored by the worker's wake-up (the daily message is not due), then reset.
        AppPrefs.setDailyMsgPacked(System.currentTimeMillis());
        TMCoreMediator.getWorker().onFired(1);
        Semaphore serializing = ReflectionHelpers.getStaticField(DbSerializer.class, "serializationLock");
        await(() -> TMCoreMediator.getDataStore().countTraces() > 0 && serializing.availablePermits() == 1);
        data.resetAllCounters();
        DaysListener wifi = new DaysListener();
        data.requestDataUsageWifiPast30Days(wifi);
        await(() -> wifi.days.get() != null);
        assertEquals(Long.valueOf(0), wifi.days.get().lastEntry().getValue());

        // The stored traffic went too.
        freshCore();
        startedSdk();
        NetPerformContext.start(null);
        assertEquals(Long.valueOf(0), NetPerformData.getInstance().getDataUsageWifiToday());
    }
}
