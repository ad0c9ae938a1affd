package com.ixvoza.netperform.data;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share of time on each radio technology, from the network changes of the run. The platform
 * clock (com.tm.platform) is instrumented, so the test sets the time.
 */
@Config(instrumentedPackages = "com.tm.platform")
public class RatShareTest extends HostTestBase {

    private static final long MINUTE = 60 * 1000L;

    private long now;

    private void later(long ms) {
        now += ms;
        SystemClock.setCurrentTimeMillis(now);
    }

    private void wifi(boolean connected) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Starts at noon on LTE (the active network), so every change falls on the same day.
     */
    private NetPerformData startedOnLte() throws Exception {
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        now = noon.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(now);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        startedSdk();
        NetPerformContext.start(null);
        return NetPerformData.getInstance();
    }

    private static TreeMap<Long, RATShare> perDay(NetPerformData data, NetPerformData.RadioAccessTechnology rat) throws Exception {
        final AtomicReference<TreeMap<Long, RATShare>> days = new AtomicReference<>();
        data.requestRATSharePerDay(days::set, 3, rat);
        await(() -> days.get() != null);
        return days.get();
    }

    @Test
    public void sharesFollowTheTimeOnEachTechnology() throws Exception {
        NetPerformData data = startedOnLte();
        later(30 * MINUTE);
        wifi(true);
        later(10 * MINUTE);

        RATShare today = perDay(data, NetPerformData.RadioAccessTechnology.MOBILE_AND_WIFI).lastEntry().getValue();
        assertEquals(75.0, today.getPercentage4G(), 0.0);
        assertEquals(25.0, today.getPercentageWifi(), 0.0);
        assertEquals(0.0, today.getPercentage3G(), 0.0);

        // Wi-Fi left out: the mobile time alone makes 100 %.
        later(20 * MINUTE);
        RATShare mobile = perDay(data, NetPerformData.RadioAccessTechnology.MOBILE_ONLY).lastEntry().getValue();
        assertEquals(100.0, mobile.getPercentage4G(), 0.0);

        final AtomicReference<RATShare> average = new AtomicReference<>();
        data.requestRATShareAverages(average::set, 3, NetPerformData.RadioAccessTechnology.MOBILE_AND_WIFI);
        await(() -> average.get() != null);
        assertEquals(50.0, average.get().getPercentage4G(), 0.0);
        assertEquals(50.0, average.get().getPercentageWifi(), 0.0);
    }

    @Test
    public void daysWithoutTimeHaveNoData() throws Exception {
        NetPerformData data = startedOnLte();
        later(10 * MINUTE);
        wifi(false);
        TreeMap<Long, RATShare> days = perDay(data, NetPerformData.RadioAccessTechnology.MOBILE_AND_WIFI);
        assertEquals(3, days.size());
        assertFalse(days.firstEntry().getValue().hasData());
        assertTrue(days.lastEntry().getValue().hasData());

        data.resetNetworkCounters();
        assertFalse(perDay(data, NetPerformData.RadioAccessTechnology.MOBILE_AND_WIFI).lastEntry().getValue().hasData());
    }
}
