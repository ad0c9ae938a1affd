/*
 * Holder for one traffic snapshot: byte totals plus optional per-app, cell, signal and device
 * details.
 */
package com.tm.background;

import android.annotation.SuppressLint;
import android.telephony.TelephonyManager;

import com.tm.cell.CellState;

import java.util.HashMap;

class TrafficSample2
{
    long timestamp;
    long rxBytes;
    long txBytes;
    boolean dataConnected;
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, TrafficSample> appStats;
    CellState networkInfo;
    boolean roaming;
    int networkType;
    CharSequence cellInfo;
    String cellLabel;
    long wifiLinkSpeed;
    int batteryLevel;
    Boolean screenState;

    /**
     * Defaults leave cellInfo null but give appStats, networkInfo and cellLabel non-null values,
     * which the BgtSession report filters rely on.
     */
    TrafficSample2()
    {
        appStats = new HashMap<>();
        networkInfo = new CellState();
        batteryLevel = -2;
        roaming = false;
        networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        cellLabel = "";
    }
}
