/*
 * Queries traffic statistics for a network type and subscriber over a time range, as a summary or
 * in detail. Results may be null, and security or remote errors may be thrown.
 */
package com.tm.system.api;

import android.app.usage.NetworkStats;
import android.os.RemoteException;
import android.support.annotation.Nullable;

public interface NetworkStatsProvider {

    @Nullable NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime)
            throws SecurityException, RemoteException;

    @Nullable NetworkStats queryDetails(int networkType, String subscriberId, long startTime, long endTime)
            throws SecurityException, RemoteException;
}
