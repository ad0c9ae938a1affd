/*
 * Keeps the traffic history of one UID as a synchronized list of recent TrafficSample objects,
 * plus TrafficSnapshot tables keyed by day or month that hold traffic already folded out of that
 * list. updateEntry is fed the UID's cumulative receive and send counters and either extends the
 * last sample or starts a new one. appendServerData encodes the finished samples hour by hour into
 * the report text, folds each into the tables through removeEntry and deletes it, then prunes old
 * table rows. The summary methods combine live samples with table rows. saveToDatabase and
 * restoreFromDatabase write and read both stores with matching type codes and column layouts.
 */
package com.tm.traffic.trace;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.tm.netstate.SystemStats;
import com.report.tools.ReportTools;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.telemetry.TrafficCounter;
import com.tm.usage.apps.AppInfoCollector.ApplicationDetails;
import com.tm.util.CodecUtils;
import com.tm.util.DataHelper;
import com.tm.util.Logger;
import com.tm.util.TrafficTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Lists are guarded by Collections.synchronizedList, so every iteration here holds the list's
 * monitor. The three Hashtables synchronize each single call but not a whole enumeration.
 */
public class UidTraceEntries {

    /**
     * Formats the day{...} label in the report as yyyyMMdd with US digits. The instance is static,
     * so it is shared by all objects of this class.
     */
    private final static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Recent samples in the order they were added, with the last element as the open sample that
     * updateEntry extends. Any code that iterates the list must hold its monitor.
     */
    private final List<TrafficSample> entries;
    /**
     * Foreground traffic that removeEntry folded out of the sample list, keyed by toDayKey.
     * removeEntry picks this table when the sample's isForeground field is true.
     */
    private final Hashtable<Integer, TrafficSnapshot> dayAggregates;
    /**
     * Background traffic (isForeground false) that removeEntry folded out of the sample list.
     * Despite the table's name, it uses the same toDayKey keys as dayAggregates.
     */
    private final Hashtable<Integer, TrafficSnapshot> hourAggregates;
    /**
     * Traffic per billing cycle, keyed by toMonthKey of the cycle start that removeEntry computes
     * from the reset day.
     */
    private final Hashtable<Integer, TrafficSnapshot> monthAggregates;

    private String packageName;
    private String appName;
    private int uid;
    public boolean roaming;
    public boolean packageKnown;
    public boolean labelKnown;

    public boolean tethered;

    /**
     * Copy constructor
     */
    UidTraceEntries(UidTraceEntries t) {
        // Makes a deep copy. Each sample is copied while the source list's monitor is held, so a
        // concurrent updateEntry on the source cannot change the list mid-copy.
        entries = Collections.synchronizedList(new ArrayList<TrafficSample>(t.entries.size()));
        synchronized (t.entries) {
            for (TrafficSample deltaEntry : t.entries) {
                TrafficSample clone = deltaEntry.copy();
                entries.add(clone);
            }
        }

        // Each snapshot is cloned, so later addTraffic calls on one object do not change the
        // other.
        dayAggregates = new Hashtable<>(t.dayAggregates.size());
        Enumeration<Integer> e = t.dayAggregates.keys();
        while (e.hasMoreElements()) {
            Integer key = e.nextElement();
            dayAggregates.put(key, (TrafficSnapshot) t.dayAggregates.get(key).clone());
        }

        hourAggregates = new Hashtable<>(t.hourAggregates.size());
        e = t.hourAggregates.keys();
        while (e.hasMoreElements()) {
            Integer key = e.nextElement();
            hourAggregates.put(key, (TrafficSnapshot) t.hourAggregates.get(key).clone());
        }

        monthAggregates = new Hashtable<>(t.monthAggregates.size());
        e = t.monthAggregates.keys();
        while (e.hasMoreElements()) {
            Integer key = e.nextElement();
            monthAggregates.put(key, (TrafficSnapshot) t.monthAggregates.get(key).clone());
        }

        roaming = t.roaming;
        tethered = t.tethered;
        labelKnown = t.labelKnown;
        packageName = t.packageName;
        packageKnown = t.packageKnown;
        appName = t.appName;
        uid = t.uid;
    }

    /**
     * Starts with empty names and an empty history. uid stays 0 until it is set by another
     * constructor, setUid or restoreFromDatabase.
     */
    UidTraceEntries() {
        entries = Collections.synchronizedList(new ArrayList<TrafficSample>(10));
        dayAggregates = new Hashtable<>(3);
        hourAggregates = new Hashtable<>(3);
        monthAggregates = new Hashtable<>(2);
        appName = "";
        packageName = "";
        roaming = false;
        packageKnown = false;
        labelKnown = false;
        tethered = false;
    }

    UidTraceEntries(int id) {
        this();
        uid = id;
    }

    /**
     * Uses the same string as both the package name and the application name until updateTextData
     * or setNames replaces them.
     */
    UidTraceEntries(int id, String name) {
        this(id);
        appName = name;
        packageName = name;
    }

    public void setNames(String pName, String aName) {
        packageName = pName;
        appName = aName;
    }

    protected List<TrafficSample> getEntries() {
        return entries;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Resolves readable names for the UID. Defaults are set first, then a known traffic type
     * description, then the first package that the package manager returns for the UID. Later
     * steps override earlier ones. For example, an unresolved UID 10123 keeps "[UID=10123]
     * Application name unknown".
     */
    void updateTextData(Context aContext) {
        try {
            PackageProvider pm = ServiceRegistry.getPackages();

            packageName = "Package name unknown";
            appName = "[UID=" + uid + "] " + "Application name unknown";

            if (TrafficTypes.isKnownType(uid)) {
                packageKnown = true;

                appName = TrafficTypes.getTypeDescription(uid);
                labelKnown = true;
            }

            // When several packages share the UID, only the first one is used for both the package
            // name and the label lookup.
            final String[] packageNames = pm.getPackagesForUid2(uid);
            if (packageNames != null) {
                packageName = packageNames[0];
                packageKnown = true;

                // Retrieving only known application names.
                ApplicationDetails info = pm.getApplicationInfo(packageNames[0], PackageManager.GET_META_DATA);
                if (info != null && info.label != null) {
                    appName = info.label.toString();
                    labelKnown = true;
                }
            }
        } catch (final Exception e) {
            // Any failure only logs. The names keep whatever was assigned before the exception, at
            // least the defaults set above.
            Logger.logErrorMessage("RO.DataTrace", "updateTextData: " + e.toString());
        }
    }

    TrafficSample getLastEntry() {
        // Returns null when there are no samples yet.
        return entries != null && entries.size() > 0 ? entries.get(entries.size() - 1) : null;
    }

    protected void addEntry(TrafficSample entry) {
        if (entries != null) {
            entries.add(entry);
        }
    }

    /**
     * Creates a new entry or updates the last entry from the list of traffic
     * data entries for the UID.
     *
     * @param currentTime  current time stamp
     * @param isMobile     true if mobile transfer, false if WiFi
     * @param rxBytes      number of overall received bytes
     * @param txBytes      number of overall transmitted bytes
     * @param isForeground true if the transfer was in the foreground
     * @param currentState initial flags of the result
     * @param pName        not used
     * @return the flags showing why a new entry was created:
     *         0x01 the network interface changed,<br>
     *         0x02 more than five minutes passed since the start of the entry,<br>
     *         0x04 an hour boundary was crossed,<br>
     *         0x08 the time went backwards,<br>
     *         0x10 the last entry is already cleaned,<br>
     *         0x20 the foreground state changed
     */
    int updateEntry(long currentTime, boolean isMobile, long rxBytes,
                    long txBytes, boolean isForeground, int currentState, CharSequence pName) {
        // Bytes counted since the open sample's stored baseline. For UID 1 these are the raw
        // arguments themselves.
        long uBytesRx;
        long uBytesTx;
        int resultCode = currentState;
        String resultText = "";
        long dbgCurrentUnchangedRxBytes = 0;

        // Index of the open sample, or -1 when the list is empty.
        int currentIdx = entries.size() - 1;

        // received and sent counters are swapped for these UIDs
        if ((uid == 5) || (uid == 10) || (uid == 7) || (uid == 11)) {
            // For UIDs 5, 7, 10 and 11, the incoming counters are exchanged before any use.
            // Everything below, including the stored baselines, therefore keeps them in exchanged
            // form.
            long tmp = rxBytes;
            rxBytes = txBytes;
            txBytes = tmp;
        }

        try {
            // no entry yet: add the first one
            if (currentIdx < 0) {
                // The first sample only records the counters as its baseline. No traffic is
                // counted until the next call, which supplies a delta against this baseline.
                entries.add(new TrafficSample(currentTime, rxBytes, txBytes, isMobile, isForeground));
                return resultCode;
            }

            TrafficSample currentEntry = entries.get(currentIdx);

            // UID 1 receives increments instead of cumulative counters. The arguments become the
            // delta, and the baseline written back later is 0, so each call adds exactly what it
            // was given.
            if (uid == 1) {
                uBytesRx = rxBytes;
                uBytesTx = txBytes;
                rxBytes = 0;
                txBytes = 0;
            } else {
                // Example: baseRx 1,000 and rxBytes 1,500 give a delta of 500 received bytes.
                uBytesRx = rxBytes - currentEntry.baseRx;
                uBytesTx = txBytes - currentEntry.baseTx;
            }

            // negative deltas are not counted
            if (uBytesRx < 0 || uBytesTx < 0) {
                // When either counter dropped below its baseline, both deltas are discarded. This
                // happens, for example, when the source counters restart from zero. The new
                // counters still become the baseline, so counting resumes from there.
                uBytesRx = 0;
                uBytesTx = 0;
            }

            // for UID 1 check for changes
            if (uid == 1) {
                // check for interface changes
                if (isMobile != currentEntry.isMobile) {
                    resultCode |= 0x01;
                }

                // check for foreground changes
                if (isForeground != currentEntry.isForegroundFlag()) {
                    resultCode |= 0x20;
                }

                // check if a time boundary has been crossed
                int previousHour = (int) (currentEntry.endTime / 3600000L);
                int currentHour = (int) (currentTime / 3600000L);

                if (previousHour != currentHour) {
                    resultCode |= 0x04;
                } else if (currentTime - currentEntry.startTime > 300000L) {
                    resultCode |= 0x02;
                } else if (((currentTime - currentEntry.startTime) < 0)) {
                    resultCode |= 0x08;
                }

                // check if the active entry has been removed
                if (currentEntry != null && currentEntry.isTrackedFlag()) {
                    resultCode |= 0x10;
                }
            }

            // A split is requested. The open sample keeps the traffic counted so far, and a fresh
            // sample starts from the current counters.
            if (resultCode != 0) {
                // close the current entry with the traffic counted so far
                if (!currentEntry.isTrackedFlag()) {
                    // With no delta, or when the sample is already tracked (0x10), no bytes are
                    // added. Only UID 1 moves its end time forward in that case.
                    if ((uBytesRx <= 0 && uBytesTx <= 0) || (resultCode & 0x10) != 0) {
                        if (uid == 1) {
                            currentEntry.endTime = currentTime;
                        }
                    } else {
                        // Active time grows by at most 300,000 ms per update. For example, 420,000
                        // ms since the last end time adds only 300,000, so a long idle gap before
                        // traffic counts as at most five minutes.
                        long countedDuration = currentTime - currentEntry.endTime;
                        if (countedDuration < 300000L) {
                            currentEntry.durationMs += countedDuration;
                        } else {
                            currentEntry.durationMs += 300000L;
                        }
                        currentEntry.endTime = currentTime;
                        currentEntry.rxBytes += uBytesRx;
                        currentEntry.txBytes += uBytesTx;
                        currentEntry.baseRx = rxBytes;
                        currentEntry.baseTx = txBytes;

                        // sessions counts each change of the roaming field from false to true.
                        // Updates without traffic set the field back to false, in the final branch
                        // below.
                        if (!currentEntry.roaming) {
                            currentEntry.sessions += 1;
                        }
                        currentEntry.roaming = true;
                    }
                }

                final TrafficSample nextEntry = new TrafficSample(currentTime, rxBytes, txBytes, isMobile, isForeground);

                // an entry without traffic is replaced, except for UID 1
                if (!currentEntry.hasTraffic() && uid != 1) {
                    entries.set(currentIdx, nextEntry);
                } else {
                    entries.add(nextEntry);
                }
            } else if (currentEntry.isTrackedFlag()) {

                final TrafficSample nextEntry = new TrafficSample(currentTime, rxBytes, txBytes, isMobile, isForeground);

                // the current entry is already cleaned: start a new one
                if (currentEntry.hasTraffic() || uid == 1) {
                    entries.add(nextEntry);
                } else {
                    entries.set(currentIdx, nextEntry);
                }
            } else {
                // While a sample has no traffic, its start moves up to the last update time. The
                // idle time before the first bytes therefore does not widen its span.
                if (!currentEntry.hasTraffic() && uid != 1) {
                    currentEntry.startTime = currentEntry.endTime;
                }

                if ((uBytesRx > 0 || uBytesTx > 0)) {
                    long countedDuration = currentTime - currentEntry.endTime;
                    if (countedDuration < 300000L) {
                        currentEntry.durationMs += countedDuration;
                    } else {
                        currentEntry.durationMs += 300000L;
                    }
                    if (!currentEntry.roaming) {
                        currentEntry.sessions += 1;
                    }
                    currentEntry.roaming = true;

                } else {
                    // An update without traffic ends the current session, so the next update with
                    // traffic increments sessions again.
                    currentEntry.roaming = false;
                }

                // update the current entry with the new stop values and
                // current baseline values
                currentEntry.endTime = currentTime;
                currentEntry.rxBytes += uBytesRx;
                currentEntry.txBytes += uBytesTx;
                currentEntry.baseRx = rxBytes;
                currentEntry.baseTx = txBytes;
            }
        } catch (Exception e) {
            // Failures are only reported. The flags collected so far are still returned to the
            // caller.
            Logger.reportExceptionDetailed(
                    "RO.DataTrace",
                    e,
                    getClass().getSimpleName() + ".updateEntry: currentIdx=" + currentIdx + ", Entries.size=" + entries.size()
                            + ", UID=" + uid);
        }

        return resultCode;
    }

    /**
     * Tells whether the UID has traffic worth showing. Live samples are checked first, then the
     * monthAggregates rows for the current and the previous calendar month.
     */
    boolean hasRecentTraffic() {

        // UIDs below 12 other than 5 and 7 always count as active
        if (uid >= 12 || uid == 5 || uid == 7) {
            // current traffic
            synchronized (entries) {
                for (TrafficSample entry : entries) {

                    // For UIDs 5 and 7, any sample with traffic counts. For other UIDs, the sample
                    // must also be tracked.
                    if ((!entry.isTrackedFlag() && (uid != 5) && (uid != 7)) || !entry.hasTraffic()) {
                        continue;
                    }

                    return true;
                }
            }

            // current month data
            GregorianCalendar now = new GregorianCalendar();
            Integer key = toMonthKey(now);
            if (monthAggregates.containsKey(key)) {
                TrafficSnapshot s = monthAggregates.get(key);
                if (s.hasTraffic()) {
                    return true;
                }
            }

            // previous month data
            now.add(Calendar.MONTH, -1);
            key = toMonthKey(now);
            if (monthAggregates.containsKey(key)) {
                TrafficSnapshot s = monthAggregates.get(key);
                if (s.hasTraffic()) {
                    return true;
                }
            }

        } else {
            return true;
        }
        return false;
    }

    /**
     * For example, package "p", label "L" and UID 42 give "p.L (42)".
     */
    String getDisplayName() {
        return packageName + "." + appName + " (" + uid + ")";
    }

    @Override
    public String toString() {
        // Produces one line per sample, covering network, time span, counted bytes, the tracked
        // flag and the pre-scale values.
        String returnValue = "";

        synchronized (entries) {
            for (TrafficSample currentEntry : entries) {
                if (currentEntry.isMobile) {
                    returnValue += "   Mobile Traffic --";
                } else {
                    returnValue += "   Wifi Traffic --";
                }

                returnValue += "   StartTime: " + new Date(currentEntry.startTime);
                returnValue += "   StopTime: " + new Date(currentEntry.endTime);
                returnValue += "   RxBytes: " + currentEntry.rxBytes;
                returnValue += "   TxBytes: " + currentEntry.txBytes;
                returnValue += "   isCleaned: " + currentEntry.isTrackedFlag();
                returnValue += "   rxBytesUncleansed: " + currentEntry.getRxPreScale();
                returnValue += "   txBytesUncleansed: " + currentEntry.getTxPreScale();
                returnValue += "\n";
            }
        }

        return returnValue;
    }

    /**
     * Returns the totals for the given day from three sources: the foreground table row, the
     * background table row, and the live samples that start on that day. Mobile received and sent
     * bytes go to rxPrimary and rxSecondary. Wi-Fi received and sent bytes go to txPrimary and
     * txSecondary.
     */
    TrafficCounter getDayTotals(Calendar day) {
        TrafficCounter retValue = new TrafficCounter();

        Integer key = toDayKey(day);

        if (dayAggregates.containsKey(key)) {
            TrafficSnapshot sn = dayAggregates.get(key);
            retValue.rxPrimary += sn.mobileRx;
            retValue.rxSecondary += sn.mobileTx;
            retValue.txPrimary += sn.wifiRx;
            retValue.txSecondary += sn.wifiTx;
        }

        if (hourAggregates.containsKey(key)) {
            TrafficSnapshot sn = hourAggregates.get(key);
            retValue.rxPrimary += sn.mobileRx;
            retValue.rxSecondary += sn.mobileTx;
            retValue.txPrimary += sn.wifiRx;
            retValue.txSecondary += sn.wifiTx;
        }

        Calendar tmp = new GregorianCalendar();
        if (!entries.isEmpty()) {
            synchronized (entries) {
                for (TrafficSample entry : entries) {
                    tmp.setTimeInMillis(entry.startTime);
                    // The int day key is compared with the Integer key by value, because the
                    // Integer is unboxed.
                    boolean sameDay = toDayKey(tmp) == key;
                    if (sameDay && entry.isMobile) {
                        retValue.rxPrimary += entry.rxBytes;
                        retValue.rxSecondary += entry.txBytes;
                    } else if (sameDay) {
                        retValue.txPrimary += entry.rxBytes;
                        retValue.txSecondary += entry.txBytes;
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Sums the live samples for which sameCycle accepts the reset day. It then adds the
     * monthAggregates row of the cycle that contains today.
     */
    AppTraffic getSummaryUpToDay(int day) {
        GregorianCalendar fromCal = new GregorianCalendar();
        GregorianCalendar untilCal = new GregorianCalendar();
        AppTraffic result = new AppTraffic(uid, roaming, tethered);

        synchronized (entries) {
            for (TrafficSample te : entries) {
                if (te.sameCycle(day, fromCal, untilCal)) {
                    result.addSample(te);
                }
            }
        }

        Calendar now = new GregorianCalendar();

        // Before the reset day, today still belongs to the cycle that began last month. For
        // example, with day 15 and today being the 10th, the previous month's key is used.
        if (now.get(Calendar.DAY_OF_MONTH) < day) {
            now.add(Calendar.MONTH, -1);
        }

        Integer key = toMonthKey(now);

        if (monthAggregates.containsKey(key)) {
            result.addSnapshot(monthAggregates.get(key));
        }

        return result;
    }

    /**
     * Despite the method's name, only today is covered. It combines samples whose startOfDay
     * result has today's day key with today's foreground and background table rows.
     */
    AppTraffic getCurrentMonthSummary() {
        GregorianCalendar tmp = new GregorianCalendar();
        AppTraffic current = new AppTraffic(uid, roaming, tethered);
        int day = toDayKey(new GregorianCalendar());

        synchronized (entries) {
            for (TrafficSample entry : entries) {
                int nextDay = toDayKey(entry.startOfDay(tmp));
                if (day == nextDay) {
                    current.addSample(entry);
                }
            }
        }

        Integer key = day;
        if (dayAggregates.containsKey(key)) {
            current.addSnapshot(dayAggregates.get(key));
        }

        if (hourAggregates.containsKey(key)) {
            current.addSnapshot(hourAggregates.get(key));
        }

        return current;
    }

    /**
     * Live samples count only when they lie wholly inside [from, until]. A sample that overlaps
     * either end is skipped. Table rows are then added for each day reached by stepping from
     * "from" in whole days.
     */
    AppTraffic getSummaryBetween(long from, long until) {
        AppTraffic current = new AppTraffic(uid, roaming, tethered);

        Logger.logInfo("RO.Trace", "====================");

        synchronized (entries) {
            for (TrafficSample entry : entries) {
                if (entry.startTime >= from && entry.endTime <= until) {
                    current.addSample(entry);
                }
            }
        }

        Calendar fromCal = new GregorianCalendar();
        // Each step keeps from's time of day. For example, from at 10:00 and until two days later
        // at 09:00 visit only the first two days. The day of until is included only when its time
        // of day is at least from's.
        for (long tmp = from; tmp <= until; tmp = fromCal.getTimeInMillis()) {
            fromCal.setTimeInMillis(tmp);

            Integer key = toDayKey(fromCal);

            if (dayAggregates.containsKey(key)) {
                current.addSnapshot(dayAggregates.get(key));
            }

            if (hourAggregates.containsKey(key)) {
                current.addSnapshot(hourAggregates.get(key));
            }

            fromCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return current;
    }

    /**
     * Deletes table rows that are too old. Day rows on or before the day 31 days ago are removed,
     * and month rows on or before the month 186 days (31 × 6) ago are removed. Key order matches
     * calendar order because the month and day parts stay below 10,000 and the day part stays
     * below 100.
     */
    private void pruneOldAggregates() {

        long now = SystemStats.getCurrentDate().getTime();
        Calendar c = new GregorianCalendar();
        Calendar m = new GregorianCalendar();
        c.setTime(new Date(now - 31L * 24 * 60 * 60 * 1000));
        m.setTime(new Date(now - 31L * 6 * 24 * 60 * 60 * 1000));

        int daykey = toDayKey(c);
        int monthkey = toMonthKey(m);

        Enumeration<Integer> e = dayAggregates.keys();

        while (e.hasMoreElements()) {
            Integer index = e.nextElement();
            if (index.intValue() <= daykey) {
                dayAggregates.remove(index);
            }
        }

        e = hourAggregates.keys();

        while (e.hasMoreElements()) {
            Integer index = e.nextElement();
            if (index.intValue() <= daykey) {
                hourAggregates.remove(index);
            }
        }

        e = monthAggregates.keys();

        while (e.hasMoreElements()) {
            Integer index = e.nextElement();
            if (index.intValue() <= monthkey) {
                monthAggregates.remove(index);
            }
        }
    }

    /**
     * Folds sample ix into the tables and then deletes it from the list. The fold goes into the
     * foreground or background day row and the cycle month row for reset day inclus. An index out
     * of range does nothing.
     */
    private void removeEntry(int ix, int inclus) {
        long rx = 0L;
        long tx = 0L;

        int ies = 1;
        GregorianCalendar reuse = new GregorianCalendar();
        TrafficSnapshot tmpSnapshot;
        TrafficSnapshot tmpMonthSnapshot;
        Integer daykey;
        Integer monthkey;

        Logger.logDebug("RO.DataTrace", "removeEntry: UID=" + uid + ", idx: " + ix + ", size: " + entries.size());
        if (ix < 0 || ix >= entries.size()) {
            return;
        }

        try {
            TrafficSample e = entries.get(ix);

            if (e.hasTraffic()) {
                reuse = e.startOfDay(reuse);
                daykey = toDayKey(reuse);
                // The month key comes from the cycle start, not the calendar month. A sample can
                // therefore land in the previous month's row when its day is before the reset day.
                monthkey = toMonthKey(e.startOfCycle(inclus, reuse));
                boolean isfg = e.isForeground;

                if (isfg && dayAggregates.containsKey(daykey)) {
                    tmpSnapshot = dayAggregates.get(daykey);
                } else if (!isfg && hourAggregates.containsKey(daykey)) {
                    tmpSnapshot = hourAggregates.get(daykey);
                } else {
                    tmpSnapshot = new TrafficSnapshot();
                }

                if (monthAggregates.containsKey(monthkey)) {
                    tmpMonthSnapshot = monthAggregates.get(monthkey);
                } else {
                    tmpMonthSnapshot = new TrafficSnapshot();
                }

                // Only tracked samples contribute bytes. An untracked sample with traffic still
                // stores a row, with nothing added, if none existed for the key.
                if (e.isTrackedFlag()) {
                    rx = e.getRxBytes();
                    tx = e.getTxBytes();
                }

                tmpSnapshot.addTraffic(rx, tx, e.isMobile);
                tmpMonthSnapshot.addTraffic(rx, tx, e.isMobile);

                if (isfg) {
                    dayAggregates.put(daykey, tmpSnapshot);
                } else {
                    hourAggregates.put(daykey, tmpSnapshot);
                }

                monthAggregates.put(monthkey, tmpMonthSnapshot);
            }
        } catch (Exception e) {
            Logger.reportExceptionDetailed("RO.DataTrace", e, "TraceEntries.removeEntry - aggregate data");
        }
        try {
            // This runs even if aggregation threw, so the sample is removed in either case.
            entries.remove(ix);
        } catch (Exception e) {
            Logger.reportExceptionDetailed("RO.DataTrace", e, "TraceEntries.removeEntry");
        }
    }

    /**
     * Encodes finished traffic into serverData. A sample is finished when it is tracked or starts
     * before today. Each reported sample is folded into the tables and removed. The header and
     * footer are written only if at least one hour had data.
     */
    void appendServerData(StringBuilder serverData, int resetDay, PackageProvider pm) {

        long startTime = SystemStats.getNanoTime();

        // used types
        int typesCount = 0;

        // formats
        Formatter f = null;

        boolean traceWritten = false;
        boolean dataInDay = false;

        // date selection
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar ref = new GregorianCalendar();

        // start of today
        Calendar todayCalendar = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0);
        long todayDate = todayCalendar.getTimeInMillis();

        // per bucket: received bytes, sent bytes, active time and transfer counts, and their encoded lengths
        long[] sumBytes = {0, 0, 0, 0, 0, 0, 0, 0};
        long[] sumTransfers = {0, 0, 0, 0, 0, 0, 0, 0};
        long[] sumActiveTime = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] cBytesRx = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] cTransferSize = {0, 0, 0, 0, 0, 0, 0, 0};
        Formatter[] traffic = new Formatter[sumBytes.length];
        Formatter[] packets = new Formatter[sumBytes.length];
        StringBuilder out = new StringBuilder();

        // for logging
        int sLen = entries == null ? 0 : entries.size();
        int loopCount = 0;
        int n1 = 0;
        int n2 = 0;

        while (true) {

            // Each pass reports one day, so the cap limits a single call to 100 days.
            if (++loopCount > 100) {
                Logger.logErrorMessage("RO.DataTrace", "toServerDataString: forced loop exit");
                break;
            }

            // find day to dump
            ref = null;
            synchronized (entries) {
                for (TrafficSample entry : entries) {
                    // Stops at the first sample that is tracked or starts before today. If there
                    // is none, ref stays null and reporting ends.
                    if (!entry.isTrackedFlag() && entry.startOfDay(now).getTimeInMillis() >= todayDate) {
                        continue;
                    }

                    ref = (GregorianCalendar) now.clone();
                    break;
                }
            }

            if (ref == null) {
                break;
            }

            // reference day
            dataInDay = false;
            GregorianCalendar refDay = new GregorianCalendar(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH), ref.get(Calendar.DAY_OF_MONTH));
            long refDaydate = refDay.getTimeInMillis();
            // The next day starts exactly 86,400,000 ms after midnight of the reference day.
            long refDateNext = refDaydate + 86400000L;

            // work down the hours of the day
            for (byte packet = 23; packet >= 0; packet--) {

                // reset counters
                for (int i = 0; i < traffic.length; i++) {
                    sumBytes[i] = 0;
                    sumTransfers[i] = 0;
                    // Clearing the encoded lengths each hour keeps Formatters from an earlier hour
                    // from being written again. Only buckets with a nonzero length are written.
                    cBytesRx[i] = 0x0;
                }

                for (int i = 0; i < packets.length; i++) {
                    sumActiveTime[i] = 0;
                    cTransferSize[i] = 0x0;
                }

                // reset object
                refDay.set(Calendar.HOUR_OF_DAY, packet);
                long refPacketDate = refDay.getTimeInMillis();

                // Skips any hour whose start time does not fall before the next day.
                if (refPacketDate >= refDateNext) {
                    continue;
                }

                // collect data in times for the day and hour
                synchronized (entries) {
                    for (int p = entries.size() - 1; p >= 0; p--) {

                        // get current sample
                        TrafficSample e = entries.get(p);

                        // iterate backwards since matching entries are removed
                        long time = e.startOfDay(now).getTimeInMillis();

                        // sum up values that need reporting
                        if (time >= refPacketDate && time < refDateNext && (e.isTrackedFlag() || time < todayDate)) {
                            if (e.isMobile) {
                                if (e.isForegroundFlag()) {
                                    sumBytes[2] += e.getRxBytes();
                                    sumTransfers[2] += e.getTxBytes();
                                    sumActiveTime[2] += e.durationMs;
                                    sumActiveTime[6] += e.sessions;
                                    sumBytes[6] += e.getRxDelta();
                                    sumTransfers[6] += e.getTxDelta();
                                } else {
                                    sumBytes[3] += e.getRxBytes();
                                    sumTransfers[3] += e.getTxBytes();
                                    sumActiveTime[3] += e.durationMs;
                                    sumActiveTime[7] += e.sessions;
                                    sumBytes[7] += e.getRxDelta();
                                    sumTransfers[7] += e.getTxDelta();
                                }
                            } else if (e.isForegroundFlag()) {
                                sumBytes[0] += e.getRxBytes();
                                sumTransfers[0] += e.getTxBytes();
                                sumActiveTime[0] += e.durationMs;
                                sumActiveTime[4] += e.sessions;
                                sumBytes[4] += e.getRxDelta();
                                sumTransfers[4] += e.getTxDelta();
                            } else {
                                sumBytes[1] += e.getRxBytes();
                                sumTransfers[1] += e.getTxBytes();
                                sumActiveTime[1] += e.durationMs;
                                sumActiveTime[5] += e.sessions;
                                sumBytes[5] += e.getRxDelta();
                                sumTransfers[5] += e.getTxDelta();
                            }

                            // aggregate the entry and delete it from the list
                            removeEntry(p, resetDay);
                        }
                    }
                }

                // collect traffic data transfers
                typesCount = 0;

                // For each nonzero bucket, its two values are written into its own Formatter by
                // writeHexLength. The byte returned is kept in cBytesRx[i] and written later as
                // the bucket's single hex length digit.
                for (int i = 0; i < 8; i++) {
                    if (sumBytes[i] != 0 || sumTransfers[i] != 0) {
                        traffic[i] = new Formatter();
                        cBytesRx[i] = CodecUtils.writeHexLength(traffic[i], sumBytes[i], cBytesRx[i]);
                        cBytesRx[i] = CodecUtils.writeHexLength(traffic[i], sumTransfers[i], cBytesRx[i]);
                        typesCount++;
                    }
                }

                // active times in seconds
                sumActiveTime[0] /= 1000;
                sumActiveTime[1] /= 1000;
                sumActiveTime[2] /= 1000;
                sumActiveTime[3] /= 1000;

                int packetCountLimit = 0;
                for (int i = 0; i < 8; i++) {
                    if (sumActiveTime[i] != 0) {
                        packets[i] = new Formatter();
                        cTransferSize[i] = CodecUtils.writeHexLength(packets[i], sumActiveTime[i], cTransferSize[i]);
                        packetCountLimit++;
                    }
                }

                // add to output or release formatter objects
                if (typesCount > 0 || packetCountLimit > 0) {
                    // write UID to info string on first relevant data
                    if (!traceWritten) {
                        traceWritten = true;
                        // The trace header is written once per call, before the first hour that
                        // has data. The application name is escaped with escapeBraces, but the
                        // package name is not.
                        serverData.append("trace{name{").append(ReportTools.escapeBraces(appName)).append("}pck{").append(packageName).append("}uid{").append(uid).append(
                                "}");
                        // For UIDs above 12, the system name from getNameForUid2 is resolved
                        // through TrafficTypes.getTypeName. It is added as uidN only when it
                        // differs from the package name, and null becomes the text "null".
                        if (uid > 12) {
                            String osName = pm.getNameForUid2(uid);
                            String name = TrafficTypes.getTypeName(osName, uid);
                            if (name == null) {
                                name = "null";
                            }
                            if (!packageName.equals(name)) {
                                serverData.append("uidN{").append(ReportTools.escapeBraces(name)).append("}");
                            }
                        }
                    }
                    // write section information for first daily stats
                    if (!dataInDay) {
                        dataInDay = true;
                        // Each reported day opens day{yyyyMMdd}rxtx{ in serverData. The matching
                        // active-time section uc{ is built separately in out and appended after
                        // rxtx closes.
                        serverData.append("day{").append(dayFormat.format(refDay.getTime())).append("}rxtx{");
                        out.append("uc{");
                    }

                    // collect data section
                    if (typesCount > 0) {
                        // Hour record layout: hour in two hex digits, bucket count in two hex
                        // digits, then for each bucket its index in two hex digits, its length
                        // digit and its Formatter text. For example, hour 13 with two buckets
                        // starts with "0d02".
                        f = new Formatter(serverData);
                        f.format("%02x", packet);
                        f.format("%02x", typesCount);

                        for (int i = 0; i < 8; i++) {
                            if (cBytesRx[i] != 0) {
                                f.format("%02x", (byte) i);
                                f.format("%01x", cBytesRx[i]);
                                f.flush();
                                serverData.append(traffic[i].toString());
                                traffic[i].close();
                            }
                        }

                        f.close();
                    }

                    if (packetCountLimit > 0) {
                        f = new Formatter(out);
                        f.format("%02x", packet);
                        f.format("%02x", packetCountLimit);

                        for (int i = 0; i < 8; i++) {
                            // write hour data
                            if (cTransferSize[i] != 0) {
                                // Each active-time bucket header packs its index and length into
                                // one byte, as (i << 2) | length. For example, bucket 2 with
                                // length 1 gives 9, written as "09".
                                f.format("%02x", (byte) ((i << 2) | cTransferSize[i]));
                                f.flush();
                                out.append(packets[i].toString());
                                packets[i].close();
                            }
                        }
                        f.close();
                    }
                }
            }

            // add hour data to info string
            if (dataInDay) {
                serverData.append("}");
                out.append("}");
                serverData.append(out);
                // A fresh buffer is used so the next day's uc{...} section does not repeat this
                // day's data.
                out = new StringBuilder();
            }
        }

        // drop old aggregates and all entries older than today
        pruneOldAggregates();

        synchronized (entries) {
            for (int p = entries.size() - 1; p >= 0; p--) {
                TrafficSample e = entries.get(p);
                // Uses the same test as the day search above. Any finished sample left after the
                // loop, for example after reaching the 100-pass cap, is folded and removed here,
                // with an error log.
                if (!e.isTrackedFlag() && e.startOfDay(now).getTimeInMillis() >= todayDate) {
                    continue;
                }

                removeEntry(p, resetDay);
                Logger.logErrorMessage("RO.DataTrace", "This should never occur: clean up entries: delete all entries older than today");
            }
        }

        if (traceWritten) {
            // performance:
            int delayu = (int) ((SystemStats.getNanoTime() - startTime) / 1E06);

            serverData.append("dl{").append(delayu).append("}");
            serverData.append("M{").append(sLen).append("}");
            serverData.append("N{").append(entries.size()).append("}");
            serverData.append("}");
        }

    }

    /**
     * Writes the trace row, every table row and every sample. Type 1 is used for dayAggregates, 0
     * for hourAggregates and 2 for monthAggregates, which are the codes restoreFromDatabase reads
     * back.
     */
    public void saveToDatabase(DataHelper db) {
        db.insertTrace(uid, packageName, appName, roaming, packageKnown, labelKnown, tethered);

        if (dayAggregates != null) {
            Enumeration<Integer> e = dayAggregates.keys();
            while (e.hasMoreElements()) {
                Integer index = e.nextElement();
                insertAggregate(db, 1, index.intValue(), dayAggregates.get(index));
            }
        }

        if (hourAggregates != null) {
            Enumeration<Integer> e = hourAggregates.keys();
            while (e.hasMoreElements()) {
                Integer index = e.nextElement();
                insertAggregate(db, 0, index.intValue(), hourAggregates.get(index));
            }
        }

        if (monthAggregates != null) {
            Enumeration<Integer> e = monthAggregates.keys();
            while (e.hasMoreElements()) {
                Integer index = e.nextElement();
                insertAggregate(db, 2, index.intValue(), monthAggregates.get(index));
            }
        }

        synchronized (entries) {
            for (TrafficSample te : entries) {

                db.insertTraceEntryStmt.bindString(1, Integer.toString(uid));
                db.insertTraceEntryStmt.bindLong(2, te.startTime);
                db.insertTraceEntryStmt.bindLong(3, te.endTime);
                // Stores start and stop counters instead of byte counts. Start is the baseline
                // minus the counted bytes, for example baseRx 5,000 with rxBytes 1,200 stores
                // 3,800 and 5,000. Restoring subtracts them to get 1,200 back.
                db.insertTraceEntryStmt.bindLong(4, te.baseRx - te.rxBytes);
                db.insertTraceEntryStmt.bindLong(5, te.baseRx);
                db.insertTraceEntryStmt.bindLong(6, te.baseTx - te.txBytes);
                db.insertTraceEntryStmt.bindLong(7, te.baseTx);
                db.insertTraceEntryStmt.bindString(8, Integer.toString(te.getStateCode()));
                db.insertTraceEntryStmt.bindLong(9, te.durationMs);
                db.insertTraceEntryStmt.bindString(10, Integer.toString(te.sessions));
                db.insertTraceEntryStmt.bindString(11, Boolean.toString(te.roaming));
                db.insertTraceEntryStmt.executeInsert();
            }
        }
    }

    private void insertAggregate(DataHelper db, int type, int key, TrafficSnapshot s) {

        db.insertTraceAggregationStmt.bindString(1, Integer.toString(uid));
        db.insertTraceAggregationStmt.bindLong(2, type);
        db.insertTraceAggregationStmt.bindLong(3, key);
        db.insertTraceAggregationStmt.bindLong(4, s.mobileRx);
        db.insertTraceAggregationStmt.bindLong(5, s.mobileTx);
        db.insertTraceAggregationStmt.bindLong(6, s.wifiRx);
        db.insertTraceAggregationStmt.bindLong(7, s.wifiTx);
        db.insertTraceAggregationStmt.executeInsert();
    }

    /**
     * Loads the trace row through loadTrace, which supplies the uid used to select this UID's
     * samples and table rows. Each of the two queries catches its own failure, so a broken sample
     * table still lets the table rows load. Returns the loaded uid.
     */
    int restoreFromDatabase(DataHelper db, int resetDay) {
        uid = db.loadTrace(this, resetDay);

        String selection = "uid = ?";
        String[] selectionArgs = new String[]{Integer.valueOf(uid).toString()};
        String[] snapshotCols = new String[]{"start", "stop", "startrxbytes", "stoprxbytes",
                "starttxbytes", "stoptxbytes", "type", "usagetime", "transfercounter",
                "lasttransfer"};

        try {

            Cursor cursor = db.query("TraceEntries", snapshotCols, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    long startMobile = cursor.getLong(2);
                    long endMobile = cursor.getLong(3);
                    long startWiFi = cursor.getLong(4);
                    long endWiFi = cursor.getLong(5);
                    long timeMS = cursor.getLong(7);
                    int transfers = cursor.getInt(8);
                    boolean restored = Boolean.parseBoolean(cursor.getString(9));

                    // Received bytes are column 3 minus column 2, and sent bytes are column 5
                    // minus column 4. The constructor also receives both stop counters, the type,
                    // the usage time, the transfer count and the parsed last-transfer flag.
                    TrafficSample te = new TrafficSample(cursor.getLong(0), cursor.getLong(1), endMobile - startMobile, endMobile, endWiFi
                            - startWiFi, endWiFi, cursor.getInt(6), timeMS, transfers, restored);

                    entries.add(te);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.reportExceptionDetailed("RO.DataTrace", e, "TraceEntries.deserialize failed on UID " + uid);
        }

        try {
            Cursor cursor = db.query("TraceAggregations", null, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    int type = (int) cursor.getLong(2);
                    Integer key = (int) cursor.getLong(3);

                    TrafficSnapshot s = new TrafficSnapshot(cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7));

                    // Type codes are the ones written by saveToDatabase. Type 3 rows are read and
                    // discarded, and any other code is logged and skipped.
                    switch (type) {
                        case 0:
                            hourAggregates.put(key, s);
                            break;
                        case 1:
                            dayAggregates.put(key, s);
                            break;
                        case 2:
                            monthAggregates.put(key, s);
                            break;
                        case 3:
                            Logger.logDebug("RO.DataTrace", "drop per-year aggregates");
                            break;
                        default:
                            Logger.logErrorMessage("RO.DataTrace", "deserialize, invalid TIME_PERIOD_TYPE: " + type);
                            break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.reportExceptionDetailed("RO.DataTrace", e, "TraceEntries.deserialize of data aggreations failed on UID " + uid);
        }

        return uid;
    }

    /**
     * Sums received and sent bytes per network over the samples whose initialized field is still
     * false. markEntriesReported then sets the field on every sample, so a later call counts only
     * samples added since.
     */
    public TrafficCounters getUnreportedTotals() {
        TrafficCounters result = new TrafficCounters();
        synchronized (entries) {
            for (TrafficSample entry : entries) {
                if (!entry.initialized) {
                    if (entry.isMobile) {
                        result.mobileRx += entry.getRxBytes();
                        result.mobileTx += entry.getTxBytes();
                    } else {
                        result.wifiRx += entry.getRxBytes();
                        result.wifiTx += entry.getTxBytes();
                    }
                }
            }
        }
        return result;
    }

    void markEntriesReported() {
        synchronized (entries) {
            for (TrafficSample trafficSample : entries) {
                trafficSample.initialized = true;
            }
        }
    }

    /**
     * Builds the year index × 10,000 + zero-based month × 100 + day. For example, year index 124,
     * month index 2 and day 15 give 1240215.
     */
    private int toDayKey(Calendar in) {
        int year = toYearIndex(in);
        int month = in.get(Calendar.MONTH);
        int day = in.get(Calendar.DAY_OF_MONTH);

        return year * 10000 + month * 100 + day;
    }

    /**
     * Builds the year index × 100 + zero-based month. For example, year index 124 and month index
     * 2 give 12402.
     */
    private int toMonthKey(Calendar in) {
        int year = toYearIndex(in);
        int month = in.get(Calendar.MONTH);

        return year * 100 + month;
    }

    private int toYearIndex(Calendar in) {
        int year = in.get(Calendar.YEAR);

        // Years before 1900 all map to index 0, so their keys collide.
        if (year < 1900) {
            year = 0;
        } else {
            year -= 1900;
        }

        return year;
    }
}
