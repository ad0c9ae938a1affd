/*
 * Wraps the platform WifiManager behind WifiProvider. The manager is looked up from the
 * application context on first use and then cached. Each query calls getWifiManager before reading
 * the cached field, so the getter has to run first. When no manager is available, a query returns
 * a neutral value instead of throwing. The access-point check calls its WifiManager method through
 * reflection, and after its first failure it turns itself off for the rest of the process.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;

import com.tm.netstate.NetworkHelper;
import com.tm.system.api.WifiProvider;
import com.tm.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiProviderImpl implements WifiProvider {

    private WifiManager wifiManager;
    private Context context;

    WifiProviderImpl(Context context) {
        this.context = context;
    }

    /**
     * Only a non-null lookup sticks, so a null result is tried again on the next call.
     */
    private WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    @Override
    public @Nullable WifiInfo getConnectionInfo() {
        return getWifiManager() != null ? wifiManager.getConnectionInfo() : null;
    }

    @Override
    public List<ScanResult> getScanResults() {
        // When the manager is missing this gives an empty list, not null, so callers can iterate
        // it without a null check.
        return getWifiManager() != null ? wifiManager.getScanResults() : new ArrayList<>();
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        return getWifiManager() != null ? wifiManager.getConfiguredNetworks() : new ArrayList<>();
    }

    @Override
    public int getWifiState() {
        // Without a manager the state is WIFI_STATE_UNKNOWN, so callers can tell it apart from
        // enabled or disabled.
        return getWifiManager() != null ? wifiManager.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public @Nullable DhcpInfo getDhcpInfo() {
        return getWifiManager() != null ? wifiManager.getDhcpInfo() : null;
    }

    @Override
    public boolean isWifiEnabled() {
        return getWifiManager() != null && wifiManager.isWifiEnabled();
    }

    /**
     * This flag is static, so one failed reflective call turns the check off for every instance
     * until the process restarts.
     */
    private static boolean wifiApCheckSupported = true;


    //This is an hidden Method, can be accessed via reflection only
    @Override
    public boolean isWifiApEnabled() {
        // Reflection is tried only up to SDK level 26. On newer levels the method logs and returns
        // false straight away.
        if (getWifiManager() != null && wifiApCheckSupported && ServiceRegistry.getSdkVersion() <= 26) {
            try {
                Method m = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                m.setAccessible(true);  //if security settings allow this
                final Boolean enabled = (Boolean) m.invoke(wifiManager);
                Logger.logForClass(NetworkHelper.class, "Method - isWifiApEnabled: " + enabled.toString());
                return enabled; //get the return value
            } catch (Exception e) {
                // Any exception lands here, including a missing method, an access error, or a null
                // result that makes toString throw.
                wifiApCheckSupported = false;
                Logger.logForClass(NetworkHelper.class, ">> Method - isWifiApEnabled is not existing <<");
            }
        }
        Logger.logForClass(NetworkHelper.class, "Wifi AP is not enabled.");
        return false;
    }
}
