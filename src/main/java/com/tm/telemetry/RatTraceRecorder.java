package com.tm.telemetry;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.telephony.TelephonyManager;

import com.tm.listener.DataConnectionListener;
import com.tm.listener.ListenerHub;
import com.tm.listener.WifiListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.util.DataHelper;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the time the device spends on each radio access technology (a NetworkTypes.RadioType
 * code, Wi-Fi -1), per day. The current technology and the time it began are kept in the
 * preferences; the time is booked when the technology changes and when the samples are read.
 */
public class RatTraceRecorder implements DataConnectionListener, WifiListener {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private int mobileType = NetworkTypes.RadioType.UNKNOWN.getCode();
    private boolean wifiConnected;
    private boolean recording;

    /**
     * Follows the data connection and Wi-Fi state reported by the hub's listeners.
     */
    public RatTraceRecorder() {
        ListenerHub hub = TMCoreMediator.getInstance().getListenerHub();
        hub.addDataConnectionListener(this);
        hub.addWifiListener(this);
    }

    /**
     * Starts counting on the active network.
     */
    public synchronized void start() {
        NetworkInfo info = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
        wifiConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobileType = info.getSubtype();
        }
        recording = true;
        switchTo(currentRat());
    }

    /**
     * Books the current technology; no time is counted until the next start.
     */
    public synchronized void stop() {
        recording = false;
        switchTo(NetworkTypes.RadioType.UNKNOWN.getCode());
    }

    private int currentRat() {
        return wifiConnected ? NetworkTypes.RadioType.WIFI.getCode() : mobileType;
    }

    @Override
    public synchronized void onDataConnectionStateChanged(int state, int networkType) {
        mobileType = state == TelephonyManager.DATA_CONNECTED ? networkType : NetworkTypes.RadioType.UNKNOWN.getCode();
        if (recording) {
            switchTo(currentRat());
        }
    }

    @Override
    public synchronized void onNetworkStateChanged(NetworkInfo networkInfo) {
        wifiConnected = networkInfo != null && networkInfo.isConnected();
        if (recording) {
            switchTo(currentRat());
        }
    }

    @Override
    public void onScanResultsAvailable(List<ScanResult> scanResults) {
    }

    @Override
    public void onRssiChanged(int rssi) {
    }

    @Override
    public void onWifiStateChanged(int wifiState) {
    }

    private static synchronized void switchTo(int rat) {
        book(SystemStats.getCurrentTimeMillis());
        AppPrefs.setLastRat(rat);
    }

    /**
     * Adds the time since the last booking to the current technology, split at midnight.
     */
    private static void book(long now) {
        final int rat = AppPrefs.getLastRat();
        long from = AppPrefs.getLastRatSsTimestamp();
        final DataHelper store = TMCoreMediator.getDataStore();
        while (rat != NetworkTypes.RadioType.UNKNOWN.getCode() && from < now) {
            final long day = DateUtils.startOfDay(from);
            final long until = Math.min(now, DateUtils.endOfDay(from) + 1);
            store.addRatDuration(day, rat, until - from);
            from = until;
        }
        AppPrefs.setLastRatSsTimestamp(now);
    }

    /**
     * The time per technology and day, from the start of the day `days - 1` days ago until now.
     */
    public static synchronized Iterable<RatSample> getSamplesForDays(int days) {
        final long now = SystemStats.getCurrentTimeMillis();
        book(now);
        final List<RatSample> samples = new ArrayList<>();
        for (long[] row : TMCoreMediator.getDataStore().loadRatDurations(DateUtils.startOfDay(now) - (days - 1) * DAY_MS)) {
            samples.add(new RatSample(row[0], (int) row[1], row[2]));
        }
        return samples;
    }
}
