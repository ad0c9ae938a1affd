/*
 * Measures how long the radio spends in each service state (in service, emergency only, out of
 * service, power off) and turns the running totals into per-day records keyed by day of year.
 * onServiceStateChanged, also driven by refresh, adds the time since the last poll to the previous
 * state's counter. rollOverDay splits intervals that cross midnight, and the counters are
 * persisted to prefs at most once a minute. As a DataCollector, isReady and process write today's
 * record to the database, after which resetAndStore zeroes the counters and prunes old days; the
 * report methods emit text from the same counters.
 */
package com.tm.stats;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;

import com.tm.feedback.IncidentManager;
import com.tm.listener.ServiceStateListener;
import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.system.api.TelephonyProvider;
import com.tm.util.CodecUtils;
import com.tm.util.DataCollector;
import com.tm.util.DataHelper;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class QosTracker implements DataCollector, ServiceStateListener {

    private static final String TAG = "RO.QOS";

    private static final String LOGFILE_NAME = "qos.log";

    /**
     * Prefs keys for the four running counters, in milliseconds since the last reset.
     */
    private static final String INSERVICE = "qos.inservice";

    private static final String EMERGENCYONLY = "qos.emergencyonly";

    private static final String OUTOFSERVICE = "qos.outofservice";

    private static final String POWEROFF = "qos.poweroff";

    /**
     * Prefs key for the wall time of the last reset.
     */
    private static final String LAST_DB_STORE = "qos.last_db_store";

    /**
     * Prefs keys for the counter values at the last buildReport, the baseline its deltas are taken
     * from; storeConnectDeltas rewrites them before a reset.
     */
    private static final String CONNECT_INSERVICE = "qos_connect.inservice";

    private static final String CONNECT_EMERGENCYONLY = "qos_connect.emergencyonly";

    private static final String CONNECT_OUTOFSERVICE = "qos_connect.outofservice";

    private static final String CONNECT_POWEROFF = "qos_connect.poweroff";

    private static final int MILLIS_PER_SECOND = 1000;

    private static final int MILLIS_PER_DAY = 24 * 60 * 60 * MILLIS_PER_SECOND;

    private static final int MILLIS_PER_MIN = 60 * MILLIS_PER_SECOND;

    private static final int MILLIS_PER_HOUR = MILLIS_PER_MIN * 60;

    /**
     * Age limit passed to storeQos and used as the window kept by pruneOldDays.
     */
    private static final int MAX_AGE_DAYS = 60;

    /**
     * Window in days that calcInServicePercent averages over.
     */
    private static final int MAX_AGE_ONLINE_DAYS = 30;

    /**
     * Wall time of the last processed state change; rollOverDay compares its day with today's to
     * detect midnight.
     */
    private final Calendar dayStart = new GregorianCalendar();

    /**
     * Wall time of the last reset; its day of year is the key for todayStats and the lastDay
     * handed to storeQos.
     */
    private final Calendar lastStoreCal = new GregorianCalendar();

    /**
     * Reused temporary; its value only matters right after the set call that precedes each read.
     */
    private final Calendar scratchCal = new GregorianCalendar();

    /**
     * Durations per day of year, kept in a TreeMap so day ranges can be cut with headMap, tailMap
     * and subMap.
     */
    private final TreeMap<Integer, StateDurations> dailyStats = new TreeMap<>();

    private final TelephonyProvider radioState;

    /**
     * Null until updateTodayStats runs, and again after release or a successful store. Once
     * created, the same object sits in dailyStats, so later updates change that entry too.
     */
    private StateDurations todayStats = null;

    /**
     * Day captured by isReady and passed to storeQos in process.
     */
    private int lastDay = -1;

    private long inServiceMs;

    private long lastLogTime = 0;

    private long emergencyOnlyMs;

    private long outOfServiceMs;

    private long powerOffMs;

    /**
     * Polls and intervals use getElapsedRealtime; calendar checks and throttling use
     * getCurrentTimeMillis. A single subtraction never mixes the two.
     */
    private long lastPollTime;

    /**
     * -1 means no baseline, so the next onServiceStateChanged only records the state and time.
     */
    private int currentState;

    /**
     * lastPollTime starts at now, so time before this object existed is not counted, even though
     * the counters are restored from prefs.
     */
    public QosTracker() {
        radioState = ServiceRegistry.getTelephony();
        inServiceMs = AppPrefs.getLong(INSERVICE, 0L);
        emergencyOnlyMs = AppPrefs.getLong(EMERGENCYONLY, 0L);
        outOfServiceMs = AppPrefs.getLong(OUTOFSERVICE, 0L);
        powerOffMs = AppPrefs.getLong(POWEROFF, 0L);
        lastPollTime = SystemStats.getElapsedRealtime();
        // Without a stored reset time, now is used, so today's day of year keys the current
        // record.
        long lastDbStore = AppPrefs.getLong(LAST_DB_STORE, SystemStats.getCurrentTimeMillis());
        lastStoreCal.setTimeInMillis(lastDbStore);
        // -1 when telephony has no service state yet, so the first change only sets the baseline.
        currentState = radioState.getServiceState().getStateOrDefault(-1);
        lastLogTime = SystemStats.getCurrentTimeMillis();
    }


    /**
     * Writes at most once per 60 s of getCurrentTimeMillis time, in either direction. An all-zero set is
     * always written, so the reset in resetCounters is never throttled away.
     */
    private void storeCounters(final long cts, long lts, long emergencyOnlyMs, long outOfservicetms, long powerOffMs) {
        // Failures are reported and swallowed; lastLogTime moves only when a write actually
        // happens.
        try {
            if (Math.abs(cts-lastLogTime) > 60000 || (lts == 0 && emergencyOnlyMs == 0 && outOfservicetms == 0 && powerOffMs == 0)) {
                lastLogTime = cts;
                PrefsEditor editor = new PrefsEditor();
                editor.putLong(INSERVICE, lts);
                editor.putLong(EMERGENCYONLY, emergencyOnlyMs);
                editor.putLong(OUTOFSERVICE, outOfservicetms);
                editor.putLong(POWEROFF, powerOffMs);
                editor.commit();
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    @Override
    public void process(@NonNull DataHelper db) throws Exception {
        // Stores only once updateTodayStats has created a record. A successful store starts a new
        // accounting period through resetAndStore, while false leaves the counters running.
        if (todayStats != null) {
            if (db.storeQos(todayStats, lastDay, MAX_AGE_DAYS)) {
                resetAndStore();
            }
        }
    }

    /**
     * Loads saved days into dailyStats; on failure the error is logged and whatever was loaded
     * stays.
     */
    public void restore(final DataHelper db) {
        try {
            db.loadQos(dailyStats);
        } catch (Exception e) {
            Logger.reportExceptionDetailed(TAG, e, "restore from database: QOS.deserialize");
        }
    }

    /**
     * Returns the part of the time since lastPollTime that belongs to today. When today differs
     * from dayStart's day, the earlier part is credited to the current state's counter, and the
     * counters are snapshotted into todayStats before today's share is added.
     */
    private long rollOverDay(long pollTime) {
        scratchCal.setTimeInMillis(SystemStats.getCurrentTimeMillis());

        if (dayStart.get(Calendar.DAY_OF_YEAR) == scratchCal.get(Calendar.DAY_OF_YEAR)) {
            // Still on the same day. No need to correct anything.
            return pollTime - lastPollTime;
        }

        // Time since today's midnight, to whole seconds.
        int currentDayMillisToday =
                scratchCal.get(Calendar.HOUR_OF_DAY) * MILLIS_PER_HOUR +
                        scratchCal.get(Calendar.MINUTE) * MILLIS_PER_MIN +
                        scratchCal.get(Calendar.SECOND) * MILLIS_PER_SECOND;

        // Wall time since the last processed change; negative only if the clock moved backwards.
        long startMillis = scratchCal.getTimeInMillis() - dayStart.getTimeInMillis();
        long deltaTime;
        long deltaPreviousDay;
        long deltaToday;

        if (startMillis < 0) {
            // Should not happen. Just assume the whole interval happened after
            // the current day started.
            deltaTime = pollTime - lastPollTime;
            deltaPreviousDay = 0;
            deltaToday = deltaTime;
        } else {
            // Split the interval proportionally between the previous day and today.
            deltaTime = pollTime - lastPollTime;
            // Example: last change 23:00, now 01:00, 7200000 ms elapsed. startMillis is 7200000
            // and the time since midnight is 3600000, so the previous day gets
            // 3600000*7200000/7200000 = 3600000 and today gets the other 3600000. Everything
            // before today's midnight, even over several days, goes to the previous-day share.
            deltaPreviousDay = (startMillis - currentDayMillisToday) * deltaTime / startMillis;
            deltaToday = deltaTime - deltaPreviousDay;
        }
        Logger.logInfo(TAG, "New day started");
        // Only written when the log file already exists.
        writeLog("New day started;" + deltaTime + ";" + deltaPreviousDay + ";" + deltaToday + "\n");

        // A currentState of -1 or any other value credits nothing.
        switch (currentState) {
            case ServiceState.STATE_IN_SERVICE:
                inServiceMs += deltaPreviousDay;
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                outOfServiceMs += deltaPreviousDay;
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                emergencyOnlyMs += deltaPreviousDay;
                break;
            case ServiceState.STATE_POWER_OFF:
                powerOffMs += deltaPreviousDay;
                break;
        }
        // The snapshot is stored under lastStoreCal's day, so it includes the previous day's share
        // but none of today's.
        updateTodayStats();
        return deltaToday;
    }

    /**
     * Prepares the baseline for the reset that follows. Storing baseline minus counter means that
     * once the counters return to 0, buildReport's delta (new counter minus stored value) still
     * includes the time accrued before the reset. Example: baseline 10000 and counter 25000 store
     * -15000; a later counter of 4000 then reports 19000 ms, that is 19 s.
     */
    private void storeConnectDeltas() {
        try {
            long last_inServiceMs = AppPrefs.getLong(CONNECT_INSERVICE, 0L);
            long last_emergencyOnlyMs = AppPrefs.getLong(CONNECT_EMERGENCYONLY, 0L);
            long last_outOfServiceMs = AppPrefs.getLong(CONNECT_OUTOFSERVICE, 0L);
            long last_powerOffMs = AppPrefs.getLong(CONNECT_POWEROFF, 0L);

            long delta_inServiceMs = -(inServiceMs - last_inServiceMs);
            long delta_emergencyOnlyMs = -(emergencyOnlyMs - last_emergencyOnlyMs);
            long delta_outOfServiceMs = -(outOfServiceMs - last_outOfServiceMs);
            long delta_powerOffMs = -(powerOffMs - last_powerOffMs);

            PrefsEditor editor = new PrefsEditor();
            editor.putLong(CONNECT_INSERVICE, delta_inServiceMs);
            editor.putLong(CONNECT_EMERGENCYONLY, delta_emergencyOnlyMs);
            editor.putLong(CONNECT_OUTOFSERVICE, delta_outOfServiceMs);
            editor.putLong(CONNECT_POWEROFF, delta_powerOffMs);
            editor.commit();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Copies the counters into todayStats as whole seconds (1999 ms becomes 1 s) and files it
     * under lastStoreCal's day. Both branches leave todayStats as that day's entry, replacing any
     * restored value.
     */
    private void updateTodayStats() {
        if (todayStats == null) {
            todayStats = new StateDurations();
        }

        todayStats.fsSeconds = (int) (inServiceMs / 1000);
        todayStats.lsSeconds = (int) (emergencyOnlyMs / 1000);
        todayStats.nsSeconds = (int) (outOfServiceMs / 1000);
        todayStats.powerOffSeconds = (int) (powerOffMs / 1000);

        int dayKey = lastStoreCal.get(Calendar.DAY_OF_YEAR);
        if (dailyStats.containsKey(dayKey)) {
            dailyStats.remove(dayKey);
            dailyStats.put(dayKey, todayStats);
        } else {
            dailyStats.put(dayKey, todayStats);
        }
    }

    /**
     * Replays the current state as a change, so the time up to now is added to its counter without
     * changing state.
     */
    public void refresh() {
        ServiceState state = new ServiceState();
        state.setState(currentState);
        onServiceStateChanged(state);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        try {
            // 5 is TelephonyManager.SIM_STATE_READY. While the SIM is not ready, time is not
            // counted, and the next ready event only re-establishes the baseline.
            if (this.radioState.getSimState() != 5) {
                currentState = -1;
                return;
            }

            // First event after having no baseline: only the state and poll time are recorded. If
            // the day differs from the last reset's day, the counters are snapshotted and dayStart
            // restarts at now.
            if (currentState == -1) {
                currentState = serviceState.getState();
                lastPollTime = SystemStats.getElapsedRealtime();
                scratchCal.setTimeInMillis(SystemStats.getCurrentTimeMillis());

                if (lastStoreCal.get(Calendar.DAY_OF_YEAR) != scratchCal.get(Calendar.DAY_OF_YEAR)) {
                    updateTodayStats();
                    dayStart.setTimeInMillis(SystemStats.getCurrentTimeMillis());
                }
                return;
            }

            // Elapsed-realtime poll time, used both for this interval and as the next baseline.
            long cts = SystemStats.getElapsedRealtime();
            long deltaTime = rollOverDay(cts);

            switch (currentState) {
                case ServiceState.STATE_IN_SERVICE:
                    inServiceMs += deltaTime;
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    outOfServiceMs += deltaTime;
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    emergencyOnlyMs += deltaTime;
                    break;
                case ServiceState.STATE_POWER_OFF:
                    powerOffMs += deltaTime;
                    break;
            }

            // Throttled: written at most once a minute unless all counters are zero.
            storeCounters(SystemStats.getCurrentTimeMillis(), inServiceMs, emergencyOnlyMs, outOfServiceMs, powerOffMs);
            // Needs the old state, so it runs before currentState is overwritten.
            onStateTransition(currentState, serviceState.getState());
            currentState = serviceState.getState();
            lastPollTime = cts;

            // The next rollOverDay checks for midnight against this moment.
            dayStart.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Starts a new accounting period: the counters go to 0, the reset time is saved, and
     * lastStoreCal moves to now, so the next record gets the new day's key.
     */
    private void resetCounters() {
        inServiceMs = 0;
        outOfServiceMs = 0;
        emergencyOnlyMs = 0;
        powerOffMs = 0;
        long cts = SystemStats.getCurrentTimeMillis();

        try {
            PrefsEditor editor = new PrefsEditor();
            editor.putLong(LAST_DB_STORE, cts);
            editor.commit();
            lastStoreCal.setTimeInMillis(cts);
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        // The all-zero set passes the throttle in storeCounters, so prefs always see the reset.
        storeCounters(cts, 0L, 0L, 0L, 0L);
    }

    /**
     * A return to in service from out of service or emergency only resolves alarm 0, when a worker
     * and its incident manager exist.
     */
    private void onStateTransition(int s0, int s1) {
        if ((s0 == ServiceState.STATE_OUT_OF_SERVICE ||
                s0 == ServiceState.STATE_EMERGENCY_ONLY) &&
                (s1 == ServiceState.STATE_IN_SERVICE)) {
            Monitor monitor = TMCoreMediator.getWorker();
            if (monitor != null) {
                IncidentManager incidentManager = monitor.getIncidentManager();
                if (incidentManager != null) {
                    incidentManager.resolveAlarm(0);
                }
            }
        }
    }

    private void pruneOldDays() {
        scratchCal.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        int end_day = scratchCal.get(Calendar.DAY_OF_YEAR);

        Set<Integer> deleteIds = new HashSet<>();

        // Example: on day 100, keys 40..99 are kept and everything else, including 100 and later,
        // is deleted. On day 20, keys 20..324 are deleted, keeping 1..19 and 325 onwards.
        if (end_day > MAX_AGE_DAYS) {
            // Range starts and ends in same year.
            deleteIds.addAll(dailyStats.headMap(end_day - MAX_AGE_DAYS).keySet());
            deleteIds.addAll(dailyStats.tailMap(end_day).keySet());
        } else {
            // Range wraps around year-start.
            deleteIds.addAll(dailyStats.subMap(end_day, 305 + end_day).keySet());
        }

        for (Integer dayKey : deleteIds) {
            dailyStats.remove(dayKey);
        }
    }

    /**
     * Percentage of in-service time over the stored days from getDaysInRange plus the live
     * counters; power-off time is left out of the total. Example: 3600 s in service and 400 s out
     * of service give 90.0. Returns null when there is no time at all.
     */
    public Double calcInServicePercent() {
        long totalMs = 0;
        // This local sum shadows the field; this.inServiceMs is the live counter.
        long inServiceMs = 0;

        for (Integer dayKey : getDaysInRange(dailyStats)) {
            StateDurations status = dailyStats.get(dayKey);

            totalMs += (status.lsSeconds + status.fsSeconds + status.nsSeconds) * 1000;
            inServiceMs += status.fsSeconds * 1000;
        }

        // Add currently unprocessed data.
        totalMs += emergencyOnlyMs + this.inServiceMs + outOfServiceMs;
        inServiceMs += this.inServiceMs;

        return (totalMs > 0) ? (100.0 * inServiceMs) / totalMs : null;
    }

    /**
     * Appends a timestamped line to qos.log in external storage's "rotm" folder, but only if the
     * file already exists; errors are reported.
     */
    private static void writeLog(String str) {
        FileOutputStream fos = null;
        PrintWriter pw = null;

        try {
            File log = new File(
                    Environment.getExternalStorageDirectory().getPath() + "/rotm/" + LOGFILE_NAME);

            if (!log.exists()) {
                return;
            }

            fos = new FileOutputStream(log, true);
            pw = new PrintWriter(fos);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS   ;; ");
            String s = sdf.format(SystemStats.getCurrentTimeMillis());

            pw.write(s + str);
            pw.flush();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            CodecUtils.closeQuietly(fos);
            CodecUtils.closeQuietly(pw);
        }
    }

    /**
     * Full reset: besides the counters, it drops all daily records and todayStats and writes the
     * zeros directly, without the throttle. The CONNECT_* baselines and the stored reset time are
     * left as they are.
     */
    public void reset() {
        inServiceMs = 0;
        emergencyOnlyMs = 0;
        outOfServiceMs = 0;
        powerOffMs = 0;

        PrefsEditor editor = new PrefsEditor();
        editor.putLong(INSERVICE, inServiceMs);
        editor.putLong(EMERGENCYONLY, emergencyOnlyMs);
        editor.putLong(OUTOFSERVICE, outOfServiceMs);
        editor.putLong(POWEROFF, powerOffMs);
        editor.commit();

        dailyStats.clear();
        todayStats = null;

        // Restarts interval and day tracking at now, so time before the reset is not counted.
        lastPollTime = SystemStats.getElapsedRealtime();

        dayStart.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        lastStoreCal.setTimeInMillis(SystemStats.getCurrentTimeMillis());
    }

    /**
     * Appends yesterday's record, found by the day of year 24 hours ago and stamped at 23:00 of
     * that day; nothing is appended when no record exists. refresh first brings the counters up to
     * date.
     */
    public void appendDailyReport(StringBuilder str) {
        refresh();

        long yesterdayTs = SystemStats.getCurrentTimeMillis() - MILLIS_PER_DAY;
        scratchCal.setTimeInMillis(yesterdayTs);
        int dayKey = scratchCal.get(Calendar.DAY_OF_YEAR);
        StateDurations data = dailyStats.get(dayKey);
        if (data != null) {
            str.append("QOS{v{2}");
            scratchCal.set(Calendar.HOUR_OF_DAY, 23);
            scratchCal.set(Calendar.MINUTE, 0);
            scratchCal.set(Calendar.SECOND, 0);
            scratchCal.set(Calendar.MILLISECOND, 0);
            str.append("e{").append(DateUtils.formatTimeWithOffset(scratchCal.getTimeInMillis())).
                    append('#').append(data.fsSeconds).append('#').append(data.lsSeconds).
                    append('#').append(data.nsSeconds).append('#').append(data.powerOffSeconds).append("}");
            str.append("}");
        }
    }

    /**
     * Reports the whole seconds spent in each state since the previous call, then the current
     * state, and moves the baseline to the current counters. Example: a counter of 125400 ms over
     * a baseline of 5000 ms reports 120.
     */
    public StringBuilder buildReport() {
        refresh();

        StringBuilder str = new StringBuilder();
        str.append("qos{");

        try {
            long last_inServiceMs = AppPrefs.getLong(CONNECT_INSERVICE, 0L);
            long last_emergencyOnlyMs = AppPrefs.getLong(CONNECT_EMERGENCYONLY, 0L);
            long last_outOfServiceMs = AppPrefs.getLong(CONNECT_OUTOFSERVICE, 0L);
            long last_powerOffMs = AppPrefs.getLong(CONNECT_POWEROFF, 0L);

            long delta_inServiceMs = (int) ((inServiceMs - last_inServiceMs) / 1000);
            long delta_emergencyOnlyMs = (int) ((emergencyOnlyMs - last_emergencyOnlyMs) / 1000);
            long delta_outOfServiceMs = (int) ((outOfServiceMs - last_outOfServiceMs) / 1000);
            long delta_powerOffMs = (int) ((powerOffMs - last_powerOffMs) / 1000);

            PrefsEditor editor = new PrefsEditor();
            editor.putLong(CONNECT_INSERVICE, inServiceMs);
            editor.putLong(CONNECT_EMERGENCYONLY, emergencyOnlyMs);
            editor.putLong(CONNECT_OUTOFSERVICE, outOfServiceMs);
            editor.putLong(CONNECT_POWEROFF, powerOffMs);
            editor.commit();
            str.append(delta_inServiceMs)
                    .append("#")
                    .append(delta_emergencyOnlyMs)
                    .append("#")
                    .append(delta_outOfServiceMs)
                    .append("#")
                    .append(delta_powerOffMs)
                    .append('#')
                    .append(currentState);
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        } finally {
            // The closing brace is added even on failure, so the braces in the output stay
            // balanced.
            str.append("}");
        }
        return str;
    }

    @Override
    public boolean isReady() {
        if (todayStats != null) {
            lastDay = lastStoreCal.get(Calendar.DAY_OF_YEAR);
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        todayStats = null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Order matters: storeConnectDeltas reads the counters before resetCounters zeroes them, and
     * resetCounters moves lastStoreCal so the next record uses the new day.
     */
    private void resetAndStore() {
        todayStats = null;
        storeConnectDeltas();
        resetCounters();
        pruneOldDays();
    }

    /**
     * Returns keys from the start of the range up to, but excluding, today. Example: on day 100
     * that is days 70..99. On day 10 after a 365-day year the start is 345, so keys 345 and up
     * plus 1..9 are returned.
     */
    private Set<Integer> getDaysInRange(TreeMap<Integer, ?> map) {
        // Get keyset of all days that are interesting in the TreeMap.
        Set<Integer> retSet;
        int[] range = getDayRange();
        int start = range[0];
        int end = range[1];

        if (start <= end) {
            // Range starts and ends in same year.
            retSet = map.subMap(start, end).keySet();
        } else {
            // Range wraps around year-start.
            retSet = new HashSet<>();
            retSet.addAll(map.headMap(end).keySet());
            retSet.addAll(map.tailMap(start).keySet());
        }

        return retSet;
    }

    /**
     * Returns {day of year 30 days ago, today's day of year}; the first is larger than the second
     * only near the start of a year.
     */
    private int[] getDayRange() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int last = cal.get(Calendar.DAY_OF_YEAR);
        cal.add(Calendar.DAY_OF_YEAR, -MAX_AGE_ONLINE_DAYS);
        int first = cal.get(Calendar.DAY_OF_YEAR);
        return new int[]{first, last};
    }
}
