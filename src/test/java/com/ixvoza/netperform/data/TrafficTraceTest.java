package com.ixvoza.netperform.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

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
}
