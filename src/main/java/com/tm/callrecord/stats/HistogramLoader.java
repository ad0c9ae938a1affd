/*
 * Loads CDRs in the background and sums them into one bucket per calendar day, with separate
 * counters by direction. startLoad creates a LoadTask and runs it on the AsyncTask thread pool.
 * The listener gets onLoadStart before the work and onLoadFinished with the bucket list
 * afterwards. The public helpers then reduce those buckets: filterRange merges the days in a
 * range, selectDirection picks counters by call direction, and selectTraffic picks one value by
 * usage scope.
 */
package com.tm.callrecord.stats;

import android.os.AsyncTask;

import com.tm.monitor.CdrRecord;
import com.tm.monitor.TMCoreMediator;
import com.tm.usage.limit.CallLimit;
import com.tm.usage.limit.UsageLimit;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DateUtils;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class HistogramLoader {

    /**
     * Counters for one day: mainCounters collect records with direction 1, and altCounters collect
     * all others.
     */
    public static class DailyBucket {
        long day = 0;
        long lastDay = 0;
        long count = 1;
        TrafficCounters mainCounters = new TrafficCounters();
        TrafficCounters altCounters = new TrafficCounters();

        public TrafficCounters getMainCounters() {
            return mainCounters;
        }

        public TrafficCounters getAltCounters() {
            return altCounters;
        }

        public long getDay() {
            return day;
        }

        /**
         * Adds the other bucket's counters; day keeps the first merged day once it is set, and
         * lastDay becomes the most recently merged day.
         */
        public void merge(DailyBucket bucket) {
            if (day == 0) {
                day = bucket.day;
            }
            this.mainCounters.add(bucket.mainCounters);
            this.altCounters.add(bucket.altCounters);
            lastDay = bucket.day;
            count++;
        }
    }

    public interface LoadListener {

        void onLoadStart();

        void onLoadFinished(List<DailyBucket> buckets);
    }

    private static class LoadTask extends AsyncTask<Object, Void, List<DailyBucket>> {

        long fromTime;
        long toTime;
        LoadListener listener;
        Quantizer trafficFilter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onLoadStart();
            }
        }

        LoadTask(LoadListener listener, long fromTime, long toTime, Quantizer trafficFilter) {
            this.listener = listener;
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.trafficFilter = trafficFilter;
        }

        /**
         * Pre-creates a bucket for each day, starting at the start of fromTime's day and
         * continuing while that start is before toTime. It then adds every CDR whose timestamp
         * lies in [fromTime, toTime]. For example, fromTime at mid-day on day 0 and toTime at
         * mid-day on day 2 give buckets for days 0, 1 and 2.
         */
        protected List<DailyBucket> doLoad(Object[] params) {
            List<DailyBucket> buckets = new ArrayList<DailyBucket>();
            long startOfDay = DateUtils.startOfDay(fromTime);
            while (startOfDay < toTime) {
                DailyBucket bucket = new DailyBucket();
                // Normalized through startOfDay so that findBucket, which compares the startOfDay
                // of each record, matches this value exactly.
                bucket.day = DateUtils.startOfDay(startOfDay);
                buckets.add(bucket);
                startOfDay = startOfDay + 86400000L;
            }
            TMCoreMediator tmCoreMediator = TMCoreMediator.getInstance();
            if (tmCoreMediator != null) {
                CdrRecord[] data = tmCoreMediator.getSensorCells();

                if (data != null && data.length > 0) {
                    for (CdrRecord cr : data) {
                        if (cr.timestamp >= fromTime && cr.timestamp <= toTime) {
                            // quantize may change the record's value before it is counted.
                            addToBucket(buckets, quantize(cr, trafficFilter));
                        }
                    }
                }
            }
            return buckets;
        }

        // Rounds up the value of records of type 1, 6 and 9 that have no direction set yet.
        private CdrRecord quantize(CdrRecord cr, Quantizer trafficFilter) {
            if (cr.getDirection() == 0 && trafficFilter != null
                    && (cr.getType() == 1 || cr.getType() == 9 || cr.getType() == 6)) {
                // The rounded value is cast to int and written back into the record object itself.
                cr.setValue((int) trafficFilter.roundUp(cr.getValue()));
            }
            return cr;
        }

        /**
         * A record whose day has no pre-created bucket gets a new bucket appended after the
         * others. For example, a record stamped exactly at a toTime that falls on midnight.
         */
        private void addToBucket(List<DailyBucket> buckets, CdrRecord cr) {
            if (!buckets.isEmpty()) {
                DailyBucket idx = findBucket(buckets, cr.timestamp);
                if (idx != null) {
                    applyCounts(cr, idx);
                } else {
                    newBucket(buckets, cr);
                }
            } else {
                newBucket(buckets, cr);
            }
        }

        private DailyBucket findBucket(List<DailyBucket> buckets, long timestamp) {
            long day = DateUtils.startOfDay(timestamp);
            for (DailyBucket bucket : buckets) {
                if (bucket.day == day) {
                    return bucket;
                }
            }
            return null;
        }

        private void newBucket(List<DailyBucket> buckets, CdrRecord cr) {
            DailyBucket bucket = new DailyBucket();
            bucket.day = DateUtils.startOfDay(cr.timestamp);
            applyCounts(cr, bucket);
            buckets.add(bucket);
        }

        /**
         * Direction 1 goes to mainCounters and any other direction to altCounters. Types 0, 5, 8
         * and 11 add to calls; 5, 8 and 11 also add to international, domestic and unknown calls.
         * Types 1, 6, 9 and 12 add to total; 6, 9 and 12 also add to home, work and roaming. All
         * other types are ignored.
         */
        private void applyCounts(CdrRecord cr, DailyBucket bucket) {
            TrafficCounters counters;
            if (cr.direction == 1) {
                counters = bucket.mainCounters;
            } else {
                counters = bucket.altCounters;
            }
            switch (cr.type) {
                case 0:
                    counters.calls = counters.calls + cr.getValue();
                    break;
                case 1:
                    counters.total = counters.total + cr.getValue();
                    break;
                case 5:
                    counters.internationalCalls = counters.internationalCalls + cr.getValue();
                    counters.calls = counters.calls + cr.getValue();
                    break;
                case 6:
                    counters.home = counters.home + cr.getValue();
                    counters.total = counters.total + cr.getValue();
                    break;
                case 8:
                    counters.domesticCalls = counters.domesticCalls + cr.getValue();
                    counters.calls = counters.calls + cr.getValue();
                    break;
                case 9:
                    counters.work = counters.work + cr.getValue();
                    counters.total = counters.total + cr.getValue();
                    break;
                case 11:
                    counters.unknownCalls = counters.unknownCalls + cr.getValue();
                    counters.calls = counters.calls + cr.getValue();
                    break;
                case 12:
                    counters.roaming = counters.roaming + cr.getValue();
                    counters.total = counters.total + cr.getValue();
                    break;
                default:
                    break;
            }
        }

        /**
         * Runs from onPostExecute, which AsyncTask calls on the main thread, so the listener
         * receives the buckets there.
         */
        protected void deliverResult(List<DailyBucket> buckets) {
            super.onPostExecute(buckets);
            if (listener != null) {
                listener.onLoadFinished(buckets);
            }
        }

        @Override
        protected void onPostExecute(List<DailyBucket> dailyBuckets) {
            deliverResult(dailyBuckets);
        }

        @Override
        protected List<DailyBucket> doInBackground(Object[] params) {
            return doLoad(params);
        }


    }

    public synchronized DataRequest startLoad(LoadListener listener, long fromTime, long toTime, Quantizer trafficFilter) {
        LoadTask task = new LoadTask(listener, fromTime, toTime, trafficFilter);
        execute(task);
        return new AsyncTaskRequest(task);
    }

    /**
     * A rejected task is dropped silently, so onLoadFinished is never delivered for it.
     */
    private void execute(AsyncTask loadTask) {
        try {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException rejected) {
            // do nothing
        }
    }


    /**
     * NON_ROAMING is total minus roaming; any scope not listed falls back to total.
     */
    public long selectTraffic(TrafficCounters counters, UsageLimit.Scope scope) {
        switch (scope) {
            case TOTAL:
                return counters.getTotal();
            case ROAMING:
                return counters.getRoaming();
            case NON_ROAMING:
                return counters.getNonRoaming();
            case HOME:
                return counters.getHome();
            case WORK:
                return counters.getWork();
        }
        return counters.getTotal();
    }

    /**
     * MT returns the direction-1 counters and MO the others. Any other direction adds altCounters
     * into the bucket's own mainCounters object and returns it, so the bucket itself then holds
     * the sum.
     */
    public TrafficCounters selectDirection(DailyBucket dailyBucket, CallLimit.CallDirection direction) {
        TrafficCounters altCounters = dailyBucket.altCounters;
        TrafficCounters mainCounters = dailyBucket.mainCounters;
        if (direction == CallLimit.CallDirection.MT) {
            return mainCounters;
        }
        if (direction == CallLimit.CallDirection.MO) {
            return altCounters;
        }

        mainCounters.add(altCounters);
        return mainCounters;
    }

    /**
     * Merges every bucket whose day lies within [fromTime, toTime] into a new bucket; with no
     * match or a null list, the result keeps zero counters and day 0.
     */
    public DailyBucket filterRange(List<DailyBucket> buckets, long fromTime, long toTime) {
        DailyBucket result = new DailyBucket();
        if (buckets != null) {
            for (DailyBucket bucket : buckets) {
                if (bucket.day >= fromTime && bucket.day <= toTime) {
                    result.merge(bucket);
                }
            }
        }
        return result;
    }
}
