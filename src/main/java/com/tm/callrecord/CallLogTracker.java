package com.tm.callrecord;

import android.database.Cursor;
import android.provider.CallLog;

import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.callrecord.phonenumber.ClassifyTask;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.system.api.TelephonyProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rows of the platform call log, by start time. Numbers are classified off the main thread
 * (ClassifyTask), each row once.
 */
public class CallLogTracker {

    private final TreeMap<Long, CallLogEntry> entries = new TreeMap<>();

    public CallLogTracker() {
    }

    /**
     * Reads the call log (needs READ_CALL_LOG); with classify, the new rows' numbers are
     * classified for the SIM's country.
     */
    public void loadCallLog(boolean classify) {
        if (!TMCoreMediator.getPermissionChecker().canReadCallLog()) {
            return;
        }
        HashMap<Long, CallLogEntry> added = new HashMap<>();
        String countryIso = simCountryIso();
        Cursor cursor = null;
        try {
            cursor = TMCoreMediator.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER},
                    null, null, CallLog.Calls.DATE + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                long ts = cursor.getLong(0);
                synchronized (entries) {
                    if (!entries.containsKey(ts)) {
                        CallLogEntry entry = new CallLogEntry(ts, cursor.getInt(1), cursor.getInt(2), cursor.getString(3), countryIso);
                        entries.put(ts, entry);
                        added.put(ts, entry);
                    }
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (classify && !added.isEmpty()) {
            new ClassifyTask(this).execute(added);
        }
    }

    private static String simCountryIso() {
        TelephonyProvider sim = ServiceRegistry.getVoiceSubscription();
        String iso = sim != null ? sim.getSimCountryIso() : null;
        return iso != null ? iso.toUpperCase(Locale.US) : "";
    }

    public TreeMap<Long, CallLogEntry> getEntries() {
        synchronized (entries) {
            return new TreeMap<>(entries);
        }
    }

    /**
     * The latest row that started before end and lasted until start (2 s either way): for an
     * answered call the row starts when it rang.
     */
    public CallLogEntry findEntryForTime(long start, long end) {
        synchronized (entries) {
            Map.Entry<Long, CallLogEntry> found = entries.floorEntry(end + 2000L);
            return found != null && found.getKey() + found.getValue().getDuration() * 1000L >= start - 2000L
                    ? found.getValue() : null;
        }
    }

    /**
     * Appends the rows that started after the last append (or after since, when given).
     */
    public void appendTo(StringBuilder sb, Long since) {
        long from = since != null ? since : AppPrefs.getCallLogAppendTimestamp();
        long last = from;
        synchronized (entries) {
            for (CallLogEntry entry : entries.tailMap(from, false).values()) {
                entry.appendTo(sb);
                last = entry.getTimestamp();
            }
        }
        AppPrefs.setCallLogAppendTimestamp(last);
    }

    /**
     * The classified rows, from ClassifyTask: the rows not in a trace yet go into the next one.
     */
    public void report(HashMap<Long, CallLogEntry> classified) {
        synchronized (entries) {
            entries.putAll(classified);
        }
        StringBuilder sb = new StringBuilder();
        appendTo(sb, null);
        if (sb.length() > 0) {
            TMCoreMediator.getInstance().addMetadata("CaTv2", sb.toString());
        }
    }
}
