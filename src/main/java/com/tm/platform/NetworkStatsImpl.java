/*
 * Queries per-network data usage through NetworkStatsManager, which exists from M on. The manager
 * is fetched lazily and cached once non-null. Both queries return null when it is unavailable.
 * RemoteException and SecurityException from the platform are passed on to the caller rather than
 * handled here.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.tm.system.api.NetworkStatsProvider;

/**
 * Implementation of {@link NetworkStatsProvider} for {@link ServiceRegistry}
 */
public class NetworkStatsImpl implements NetworkStatsProvider {
    private Context context;
    private NetworkStatsManager networkStatsManager;

    NetworkStatsImpl(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private NetworkStatsManager getNetworkStatsManager() {
        // Below M the lookup is skipped, so the field stays null and both queries return null.
        if (networkStatsManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M) {
            networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        }

        return networkStatsManager;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public NetworkStats querySummary(int networkType, @Nullable String subscriberId, long startTime, long endTime) throws RemoteException, SecurityException {
        if (getNetworkStatsManager() != null) {
            return getNetworkStatsManager().querySummary(networkType, subscriberId, startTime, endTime);
        }

        return null;
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public NetworkStats queryDetails(int networkType, String subscriberId, long startTime, long endTime) throws SecurityException, RemoteException {
        if (getNetworkStatsManager() != null) {
            // Unlike querySummary, the buckets returned here are not aggregated over time.
            return networkStatsManager.queryDetails(networkType, subscriberId, startTime, endTime);
        }

        return null;
    }
}
