/*
 * Queries app usage statistics by interval type, and usage events as UsageEventRecord items, over
 * a time range.
 */
package com.tm.system.api;

import android.app.usage.UsageStats;

import com.tm.usage.facetime.UsageEventRecord;

import java.util.List;

public interface UsageStatsProvider {

    List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime);

    List<UsageEventRecord> queryUsageEvents(final long startTime, final long endTime);

}
