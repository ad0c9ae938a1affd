/*
 * Keeps the persisted SMS, call and data limits in three lists, which loadLimits fills from
 * LimitStore, and re-evaluates them against measured usage. checkLimits runs three check methods,
 * each throttled to one run per 30 seconds. Each process method fetches 40 days of usage
 * asynchronously and, in its callback, walks one list: it rolls expired periods forward, totals
 * usage inside each limit's window, and updates the warning and reached flags, dispatching an
 * event on each rising edge. A list is written back to the store only when some limit in it
 * changed. loadLimits must run first, or every list is empty and nothing is checked.
 */
package com.tm.usage.limit;

import com.tm.monitor.TMCoreMediator;
import com.tm.callrecord.stats.HistogramLoader;
import com.tm.callrecord.stats.TrafficCounters;
import com.tm.usage.UsageCounters;
import com.tm.usage.UsageHistory;
import com.tm.netstate.SystemStats;
import com.tm.telemetry.TrafficCounter;
import com.tm.traffic.trace.DataUsageRepository;
import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class LimitManager {

    /**
     * loadLimits replaces these lists wholesale; the async callbacks read whichever list the field
     * holds when they run.
     */
    List<DataLimit> dataLimits = new ArrayList<>();
    List<SmsLimit> smsLimits   = new ArrayList<>();
    List<CallLimit> callLimits = new ArrayList<>();

    LimitStore  store;

    public LimitManager()
    {
        super();
        store = new LimitStore();
    }

    public void loadLimits()
    {
        dataLimits = store.loadDataLimits();
        callLimits = store.loadCallLimits();
        smsLimits = store.loadSmsLimits();
    }

    public void checkLimits()
    {
        checkCallLimits();
        checkSmsLimits();
        checkDataLimits();
    }

    private long lastDataCheck = 0;

    public void checkDataLimits() {

        long now = SystemStats.getCurrentTimeMillis();
        // Math.abs makes a clock moved back by more than 30 s also trigger a run; the timestamp is
        // set once the process call returns, not when its callback finishes.
        if (Math.abs(now - lastDataCheck) > 30000) {
            processDataLimits();
            lastDataCheck = now;
        }
    }

    /**
     * Evaluates smsLimits: it fetches daily usage from UsageHistory and, for each enabled limit,
     * sums the days inside its window, picks the counters for its direction and the count for its
     * scope, and compares that with getRemaining.
     */
    public void processDataLimits() {

        if (!smsLimits.isEmpty()) {
            UsageHistory usageHistory = new UsageHistory();
            UsageHistory.UsageCallback callback = new UsageHistory.UsageCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(List<UsageHistory.DailyUsage> daily) {
                    boolean needsUpdate = false;
                    for (SmsLimit limit : smsLimits) {
                        if (limit != null && limit.getPeriod() != UsageLimit.Period.DISABLED) {
                            needsUpdate |= resetIfExpired(limit);
                            SmsLimit.SmsDirection direction = limit.getDirection();
                            UsageLimit.Scope scope = limit.getScope();
                            UsageHistory.DailyUsage selected = usageHistory.sumBetween(daily, limit.getStartTime(), limit.getEndTime());
                            UsageCounters counters = usageHistory.getCountersFor(selected, direction);
                            long minutes = usageHistory.getUsage(counters, scope);
                            needsUpdate |= updateWarningState(limit, minutes, limit.getRemaining());
                            needsUpdate |= updateLimitReached(limit, minutes, limit.getRemaining());
                        }
                    }
                    if (needsUpdate) {
                        store.saveSmsLimits(smsLimits);
                    }
                }
            };
            long endTime = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
            // The 1000L keeps the arithmetic in long, since 40 days is 3,456,000,000 ms, beyond
            // the int range.
            long startTime = endTime - 1000L * 3600 * 24 * 40;
            usageHistory.fetchUsage(callback, startTime, endTime);
        }
    }

    private long lastSmsCheck = 0;

    public void checkSmsLimits() {

        long now = SystemStats.getCurrentTimeMillis();
        if (Math.abs(now - lastSmsCheck) > 30000) {
            processSmsLimits();
            lastSmsCheck = now;
        }
    }

    /**
     * Evaluates callLimits from HistogramLoader buckets, using the first limit's rate for the
     * whole load, so every call limit is measured with that one rate. Seconds are truncated to
     * whole minutes, so 119 s counts as 1.
     */
    public void processSmsLimits() {

        if (!callLimits.isEmpty()) {
            final HistogramLoader loader = new HistogramLoader();
            HistogramLoader.LoadListener listener = new HistogramLoader.LoadListener() {
                @Override
                public void onLoadStart() {

                }

                @Override
                public void onLoadFinished(List<HistogramLoader.DailyBucket> dailyBuckets) {

                    boolean shouldUpdate = false;
                    for (CallLimit limit : callLimits) {
                        if (limit != null && limit.getPeriod() != UsageLimit.Period.DISABLED) {
                            shouldUpdate |= resetIfExpired(limit);
                            CallLimit.CallDirection direction = limit.getDirection();
                            UsageLimit.Scope scope = limit.getScope();
                            HistogramLoader.DailyBucket selected = loader.filterRange(dailyBuckets,
                                    limit.getStartTime(),
                                    limit.getEndTime());
                            TrafficCounters counters = loader.selectDirection(selected, direction);
                            long seconds = loader.selectTraffic(counters, scope);
                            // call limits are compared in minutes
                            shouldUpdate |= updateWarningState(limit, seconds / 60, limit.getRemaining());
                            shouldUpdate |= updateLimitReached(limit, seconds / 60, limit.getRemaining());
                        }
                    }
                    if (shouldUpdate) {
                        store.saveCallLimits(callLimits);
                    }
                }
            };
            long endTime = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
            long startTime = endTime - 1000L * 3600 * 24 * 40;
            loader.startLoad(listener, startTime, endTime, callLimits.get(0).getRate());
        }
    }

    private long lastCallCheck = 0;

    public void checkCallLimits() {

        long now = SystemStats.getCurrentTimeMillis();
        if (Math.abs(now - lastCallCheck) > 30000) {
            processCallLimits();
            lastCallCheck = now;
        }
    }

    /**
     * Evaluates dataLimits from DataUsageRepository summaries, choosing traffic first by scope and
     * then by direction and connection to get the byte count.
     */
    public void processCallLimits() {

        if (!dataLimits.isEmpty()) {
            final DataUsageRepository repository = DataUsageRepository.getInstance();
            DataUsageRepository.RangeListener listener = new DataUsageRepository.RangeListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(List<DataUsageRepository.UsageSummary> summaries) {

                    boolean shouldUpdate = false;
                    for (DataLimit limit : dataLimits) {
                        if (limit != null && limit.getPeriod() != UsageLimit.Period.DISABLED) {
                            shouldUpdate |= resetIfExpired(limit);
                            DataLimit.DataDirection direction = limit.getDirection();
                            DataLimit.DataConnection connection = limit.getConnection();
                            UsageLimit.Scope scope = limit.getScope();
                            DataUsageRepository.UsageSummary summary = repository.filterByRange(summaries,
                                    limit.getStartTime(),
                                    limit.getEndTime());
                            TrafficCounter counter = repository.selectCategory(summary, scope);
                            long bytes = repository.selectBytes(counter, direction, connection);
                            shouldUpdate |= updateWarningState(limit, bytes, limit.getRemaining());
                            shouldUpdate |= updateLimitReached(limit, bytes, limit.getRemaining());
                        }
                    }
                    if (shouldUpdate) {
                        store.saveDataLimits(dataLimits);
                    }
                }
            };
            long endTime = DateUtils.endOfDay(SystemStats.getCurrentTimeMillis());
            long startTime = endTime - 1000L * 3600 * 24 * 40;
            repository.fetchUsageWithListener(listener, startTime, endTime);
        }
    }

    /**
     * Once now reaches the period's last millisecond, the start moves to one day past the old end,
     * and both flags and the offset clear. Each call advances only one period, so a limit several
     * periods stale catches up over several checks; true tells the caller to save.
     */
    boolean resetIfExpired(UsageLimit limit)
    {
        long now = SystemStats.getCurrentTimeMillis();
        long endOfDay = limit.getEndTime();
        if (now >= limit.getEndTime()) {
            limit.setStartTime(endOfDay + 86400000L);
            limit.limitReached = false;
            limit.warnReached = false;
            limit.reset();
            return true;
        }
        return false;
    }

    /**
     * The rising edge fires only for a limit that is not at 0 and whose usage reaches the
     * threshold; it notifies and latches. The latch clears only when usage is positive but back
     * below a positive threshold, so a reading of 0 keeps it set. Returns whether the flag
     * changed.
     */
    boolean updateLimitReached(UsageLimit limit, long current, long threshold)
    {
        if (!limit.limitReached) {
            if (!limit.isExhausted() && current >= threshold) {
                notifyLimitReached(limit);
                limit.limitReached = true;
                return true;
            }
        } else {
            if (threshold > 0 && current > 0 && current < threshold) {
                limit.limitReached = false;
                return true;
            }
        }
        return false;
    }

    boolean updateWarningState(UsageLimit limit, long current, long threshold)
    {
        if (!limit.warnReached) {
            // The warning mark uses integer math: threshold 500 at 80% gives 500*80/100 = 400, so
            // usage 400 fires. A warnPercent of 0 or below, including the -1 default, disables
            // warnings.
            if (!limit.isExhausted() && limit.getWarnPercent() > 0 && current >= (threshold * limit.getWarnPercent() / 100)) {
                notifyWarning(limit);
                limit.warnReached = true;
                return true;
            }
        } else {
            // Cleared under the same positive-usage rule as the reached flag, so a zero reading
            // does not re-arm the warning.
            if (limit.getWarnPercent() > 0 && threshold > 0 && current > 0 && current < (threshold * limit.getWarnPercent() / 100)) {
                limit.warnReached = false;
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the live list, not a copy; changes made through it are what later checks and saves
     * see.
     */
    public List<SmsLimit> getSmsLimits() {
        return smsLimits;
    }

    public List<CallLimit> getCallLimits() {
        return callLimits;
    }

    public List<DataLimit> getDataLimits()
    {
        return dataLimits;
    }

    /**
     * Warnings are dispatched through notifyTraceEnd, while notifyLimitReached below uses
     * notifyState.
     */
    private void notifyWarning(final UsageLimit limit) {
        TMCoreMediator.getEventDispatcher().notifyTraceEnd(limit);
    }

    private void notifyLimitReached(final UsageLimit limit) {
        TMCoreMediator.getEventDispatcher().notifyState(limit);
    }


}
