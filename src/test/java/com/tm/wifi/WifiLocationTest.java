package com.tm.wifi;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixvoza.netperform.HostTestBase;
import com.report.tools.TransmitQueue;
import com.tm.location.LocationTrafficMediator.PlaceType;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.LocationHelper;
import com.tm.prefs.PrefsEditor;
import com.tm.telemetry.TrafficCounter;
import com.tm.util.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi connections and scans, the place (home, work, out) from the connected Wi-Fi, and
 * location fixes, on the device state the run sets.
 */
public class WifiLocationTest extends HostTestBase {

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private void connectedTo(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID("net");
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private void wifiNetwork(NetworkInfo.State state) {
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI,
                        0, true, state)));
    }

    @Test
    public void connectsDisconnectsAndScansGiveTheWifiBlock() throws Exception {
        wifi().setWifiEnabled(true);
        connectedTo("00:11:22:33:44:55");
        activeSdk();
        wifiNetwork(NetworkInfo.State.CONNECTED);
        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.SSID = "net";
        ap.frequency = 2412;
        ap.level = -60;
        ap.capabilities = "[WPA2]";
        shadowOf(wifi()).setScanResults(Collections.singletonList(ap));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiNetwork(NetworkInfo.State.DISCONNECTED);

        TMCoreMediator.getInstance().requestTransmit(null);
        await(() -> TransmitQueue.texts().toString().contains("Wifi{"));
        String trace = TransmitQueue.texts().toString();
        // Connected (1), again with the scan's level and frequencies, then disconnected (2).
        assertTrue(trace, trace.matches(".*Wifi\\{e\\{001122334455\\|[^}]*\\|1\\|[^}]*}e\\{001122334455\\|[^}]*\\|-60\\|2412\\|[^}]*\\|1\\|[^}]*}f\\{e\\{2412\\|1}}e\\{[^}]*\\|2\\|.*"));
    }

    /**
     * Home and work are the Wi-Fi networks the stored places name; any other network is out.
     */
    @Test
    public void thePlaceFollowsTheConnectedWifi() throws Exception {
        startedSdk();
        PrefsEditor places = new PrefsEditor();
        places.putString("loctraffic.bssid_home", "00:00:00:00:00:01");
        places.putString("loctraffic.bssid_work", "00:00:00:00:00:02");
        places.commit();
        freshCore();
        startedSdk();

        Intent enabled = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        connectedTo("00:00:00:00:00:01");
        broadcast(enabled);
        assertEquals(PlaceType.HOME, TMCoreMediator.getInstance().getLocationTrafficMediator().getPlace());
        connectedTo("00:00:00:00:00:02");
        broadcast(enabled);
        assertEquals(PlaceType.WORK, TMCoreMediator.getInstance().getLocationTrafficMediator().getPlace());
        connectedTo("00:00:00:00:00:03");
        broadcast(enabled);
        assertEquals(PlaceType.SPENT_OUT, TMCoreMediator.getInstance().getLocationTrafficMediator().getPlace());
    }

    /**
     * Off Wi-Fi, the place follows the serving cell: a cell remembered at home gives home, and the
     * next cell, not remembered, gives out.
     */
    @Test
    public void offWifiTheNewCellDecidesThePlace() throws Exception {
        startedSdk();
        PrefsEditor places = new PrefsEditor();
        places.putString("loctraffic.servingcells_home", "12#345|");
        places.commit();
        freshCore();
        startedSdk();
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));

        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 345);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
        settle();
        assertEquals(PlaceType.HOME, TMCoreMediator.getInstance().getLocationTrafficMediator().getPlace());
        cell = new GsmCellLocation();
        cell.setLacAndCid(12, 346);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
        settle();
        assertEquals(PlaceType.SPENT_OUT, TMCoreMediator.getInstance().getLocationTrafficMediator().getPlace());
    }

    /**
     * Each traffic update of the worker's trace store books the traffic since the last one to the
     * current place.
     */
    @Test
    public void eachTrafficUpdateGoesToTheCurrentPlace() throws Exception {
        startedSdk();
        PrefsEditor places = new PrefsEditor();
        places.putString("loctraffic.bssid_home", "00:00:00:00:00:01");
        places.commit();
        freshCore();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        activeSdk();
        connectedTo("00:00:00:00:00:01");
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(PlaceType.HOME, TMCoreMediator.getInstance().getLocationTrafficMediator().getPlace());

        ShadowTrafficStats.setTotalRxBytes(3000);
        TMCoreMediator.getInstance().flush();
        long now = System.currentTimeMillis();
        TrafficCounter home = TMCoreMediator.getInstance().getLocationTrafficMediator()
                .getTrafficMap(PlaceType.HOME, DateUtils.startOfDay(now), DateUtils.endOfDay(now)).lastEntry().getValue();
        // The Wi-Fi traffic, as the public queries read it.
        assertEquals(2000, home.getTotalTx());
    }

    /**
     * A fix in a location mode (bit 2: GPS) is kept as the last location.
     */
    @Test
    public void aRequestedFixBecomesTheLastLocation() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startedSdk();
        assertNull(TMCoreMediator.getInstance().getLocationTracker().getLocation());

        TMCoreMediator.getInstance().scheduleMonitorRefresh(2);
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        assertEquals(48.1, TMCoreMediator.getInstance().getLocationTracker().getLocation().getLatitude(), 0.0);
        assertEquals(48.1, LocationHelper.getBestLocation().getLatitude(), 0.0);
    }

    /**
     * A fresh fix replaces one a month old however accurate that was, and a more accurate fix
     * replaces a slightly older one.
     */
    @Test
    public void aNewerOrMoreAccurateFixReplacesTheTrackersFix() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startedSdk();
        TMCoreMediator.getInstance().scheduleMonitorRefresh(2);
        ShadowLooper.idleMainLooper();
        long now = System.currentTimeMillis();

        shadowOf(locations).simulateLocation(fix(1, 10, now - 30L * 24 * 3600 * 1000));
        shadowOf(locations).simulateLocation(fix(2, 20, now - 1000));
        ShadowLooper.idleMainLooper();
        assertEquals(2, TMCoreMediator.getInstance().getLocationTracker().getLocation().getLatitude(), 0.0);

        shadowOf(locations).simulateLocation(fix(3, 10, now));
        ShadowLooper.idleMainLooper();
        assertEquals(3, TMCoreMediator.getInstance().getLocationTracker().getLocation().getLatitude(), 0.0);
    }

    private static Location fix(double latitude, float accuracy, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(11.5);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }
}
