/*
 * Abstraction over Wi-Fi queries: connection, scan results, configured networks, state, DHCP data
 * and enabled flags, plus an access-point check. The connection and DHCP results may be null.
 */
package com.tm.system.api;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.support.annotation.Nullable;

import java.util.List;

public interface WifiProvider {

    @Nullable
    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    int getWifiState();

    List<WifiConfiguration> getConfiguredNetworks();

    @Nullable
    DhcpInfo getDhcpInfo();

    boolean isWifiEnabled();

    //This is an hidden Method, can be accessed via reflection only
    boolean isWifiApEnabled();

}
