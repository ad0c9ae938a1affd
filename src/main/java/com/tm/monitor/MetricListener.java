package com.tm.monitor;

import com.tm.callrecord.stats.HistogramLoader;
import com.tm.traffic.trace.DataUsageRepository;
import com.tm.usage.UsageHistory;

/**
 * Receives the aggregates that StatsAggregator computes for each limit id (-1: the default
 * 30-day period).
 */
public interface MetricListener {

    void onSampleReceived(long limitId, HistogramLoader.DailyBucket calls);

    void onEventReceived(long limitId, UsageHistory.DailyUsage sms);

    void onMetricUpdate(long limitId, DataUsageRepository.UsageSummary traffic);
}
