/*
 * Abstraction over connectivity queries: active network details, metering, background restriction,
 * per-network link properties and capabilities, and default-network callbacks. Several methods
 * carry a minimum API level, so callers must check the SDK version before using them, and many
 * lookups may return null.
 */
package com.tm.system.api;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.tm.platform.ConnectivityImpl;
import com.tm.util.ReflectionHelper;

public interface NetworkProvider {

    @Nullable NetworkInfo getActiveNetworkInfo();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    boolean isActiveNetworkMetered();

    @Deprecated
    int getMobileDataEnabled();

    ConnectivityImpl.RestrictBackgroundStatus getRestrictBackgroundStatus();

    @Nullable ReflectionHelper getConnectivityStatus();

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    Network[] getAllNetworks2();

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable LinkProperties getLinkProperties2(Network network);

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable NetworkInfo getNetworkInfoFor(Network network);

    /**
     * Needs API 23, later than the per-network queries, which need API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable Network getActiveNetwork2();

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable NetworkCapabilities getNetworkCapabilities2(Network network);

    /**
     * Needs API 24; a callback registered here is released with unregisterNetworkCallback2.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback networkCallback);

    @RequiresApi(api = Build.VERSION_CODES.N)
    void unregisterNetworkCallback2(ConnectivityManager.NetworkCallback networkCallback);
}
