package com.ixvoza.netperform.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.system.api.TimeProvider;
import com.tm.telemetry.TrafficCounter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The traffic blocks of the upload trace, and the traffic kept over a restart of the core.
 */
public class TrafficTraceTest extends HostTestBase {

    @Test
    public void blocksGoIntoTheTraceAndTrafficSurvivesARestart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(500);
        ShadowTrafficStats.setMobileTxBytes(500);
        startedSdk();
        NetPerformContext.start(null);
        Robolectric.buildService(NetPerformService.class).create();
        // The daily message was just sent, so the wake-up only samples and stores.
        AppPrefs.setDailyMsgPacked(System.currentTimeMillis());
        ShadowTrafficStats.setTotalRxBytes(4000);
        ShadowTrafficStats.setMobileRxBytes(3500);
        TMCoreMediator.getWorker().onFired(1);

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        for (String block : new String[]{"{\"AppUsage\":", "\"uid\":-5,\"name\":\"Tethering Traffic\"",
                "BGCT{v{3}", "TotalTrafficTrace{{\"entry\":", "TMS{"}) {
            assertTrue(block + " in " + text, text.contains(block));
        }
        assertTrue(text, text.contains("\"rx\":3000,\"tx\":0"));
        await(() -> TMCoreMediator.getDataStore().countTraces() > 0);
        assertEquals(Long.valueOf(3000), NetPerformData.getInstance().getDataUsageMobileToday());

        freshCore();
        startedSdk();
        NetPerformContext.start(null);
        assertEquals(Long.valueOf(3000), NetPerformData.getInstance().getDataUsageMobileToday());
    }

    /**
     * On a data-capable cell, traffic of more than 1 MB since the collection started opens a
     * background burst at the wake-up's sample; after 10 s it closes with more than 3 MB moved, and
     * the collection's stop writes it as the BGT block.
     */
    @Test
    public void aBackgroundBurstOnADataCellGoesIntoTheBgtBlock() throws Exception {
        activeOnADataCell();

        // The wake-up's sample sees 1.5 MB since the start: the burst starts.
        AppPrefs.setDailyMsgPacked(System.currentTimeMillis());
        ShadowTrafficStats.setTotalRxBytes(1500000);
        TMCoreMediator.getWorker().onFired(1);
        // 4 MB more, and the burst's 10 s pass on the platform's clock: its next tick ends it.
        ShadowTrafficStats.setTotalRxBytes(5500000);
        moveClock(3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        settle();
        NetPerformContext.stop(null);
        await(() -> !NetPerformContext.isDataCollectionActive());

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        assertTrue(text, text.matches(".*BGT\\{bgds\\{e\\{n\\{\\d+}nwi\\{[^}]*\\|12#345\\|2621\\|0\\|.*"));
    }

    /**
     * Two wake-ups in the same millisecond, with traffic between them: the background sample with
     * no time gap ends the run, and the wake-up goes on to its end.
     */
    @Test
    public void twoWakeUpsInTheSameMillisecondWithTrafficBothComplete() throws Exception {
        activeOnADataCell();

        // The platform's clock stands still: both wake-ups fall in the same millisecond.
        Field clockField = ServiceRegistry.class.getDeclaredField("clock");
        clockField.setAccessible(true);
        final TimeProvider clock = ServiceRegistry.getClock();
        final long now = clock.getCurrentTimeMillis();
        clockField.set(getRegistry(), new TimeProvider() {
            public long getCurrentTimeMillis() { return now; }
            public long getElapsedRealtime() { return clock.getElapsedRealtime(); }
            public long getUptimeMillis() { return clock.getUptimeMillis(); }
            public long getNanoTime() { return clock.getNanoTime(); }
            public Date getDate() { return new Date(now); }
        });
        AppPrefs.setDailyMsgPacked(System.currentTimeMillis());
        ShadowTrafficStats.setTotalRxBytes(2000);
        TMCoreMediator.getWorker().onFired(1);
        ShadowTrafficStats.setTotalRxBytes(3000);
        TMCoreMediator.getWorker().onFired(1);
    }

    /**
     * The stored days are replaced: a day left out of the next store is not loaded again.
     */
    @Test
    public void aDayDroppedFromTheTotalsIsNotLoadedAgain() throws Exception {
        activeSdk();
        TreeMap<Integer, TrafficCounter> days = new TreeMap<>();
        days.put(10, new TrafficCounter());
        days.put(11, new TrafficCounter());
        TMCoreMediator.getDataStore().storeTotalTraffic(days);
        days.remove(10);
        TMCoreMediator.getDataStore().storeTotalTraffic(days);

        Map<Integer, TrafficCounter> loaded = new TreeMap<>();
        TMCoreMediator.getDataStore().loadTotalTraffic(loaded);
        assertEquals(days.keySet(), loaded.keySet());
    }

    /**
     * The SDK collecting on its serving cell, which carries data on a single-SIM device.
     */
    private void activeOnADataCell() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("26201");
        activeSdk();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 345);
        shadowOf(telephony).setCellLocation(cell);
        settle();
    }
}
