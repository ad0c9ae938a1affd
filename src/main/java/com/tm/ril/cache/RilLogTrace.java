/*
 * Collects call-related radio events (connect times, alerting times, disconnect causes and call
 * fail causes) into four timestamp-keyed maps and serialises them. fetchStoredLog pulls lines from
 * whichever source AvailabilityChecker found: decrypted JSON from the provider or the output of a
 * shell command, sorted into four line lists. distributeLines then parses a date from each line
 * and keeps only events at or after lastAppendTime. takeSnapshot copies the events within a
 * session window into a RilEventBatch without removing them, while appendLogState writes all of
 * them, clears the maps and saves the new append time in preferences. start must be called first
 * so the checker has a state; until then fetchStoredLog reads nothing.
 */
package com.tm.ril.cache;

import android.content.Context;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RilLogTrace {

    /**
     * Decides which source fetchStoredLog reads; its state is checked on each call.
     */
    private final AvailabilityChecker checker;
    
    /**
     * Lower bound for new events: anything older is dropped while parsing. It is restored from
     * preferences at construction and advanced in appendLogState.
     */
    private long lastAppendTime;
    
    /**
     * Must capture six groups, which parseDate reads as month, day, hour, minute, second and
     * milliseconds.
     */
    private Pattern datePattern = Pattern.compile("", Pattern.MULTILINE);

    /**
     * Also run by AvailabilityChecker to test whether the command prints anything.
     */
    static final String shellCommand = new String(Base64.decode(new byte[] {}, Base64.NO_WRAP));
    
    /**
     * Keyed by event time in milliseconds; two events with the same time keep only the value
     * parsed last.
     */
    private HashMap<Long, String> connectEvents = new HashMap<>();
    private HashMap<Long, String> alertingEvents = new HashMap<>();
    private HashMap<Long, String> disconnectEvents = new HashMap<>();
    private HashMap<Long, String> failCauseEvents = new HashMap<>();
    
    /**
     * Maps indexes 0 to 3 onto the four event maps; takeSnapshot uses the index to pick the target
     * collection.
     */
    private HashMap<Integer, HashMap<Long, String>> eventMaps;

    public RilLogTrace() {
        long appendTimestamp = AppPrefs.getRilLogAppendTimestamp(System.currentTimeMillis());
        Logger.logForClass(getClass(), "RilLogTrace instantiated with timestamp: " + DateUtils.formatDateTime(appendTimestamp));
        lastAppendTime = appendTimestamp;

        eventMaps = new HashMap<Integer, HashMap<Long, String>>(4);
        eventMaps.put(0, connectEvents);
        eventMaps.put(1, alertingEvents);
        eventMaps.put(2, disconnectEvents);
        eventMaps.put(3, failCauseEvents);

        checker = new AvailabilityChecker(TMCoreMediator.getContext());
    }
    
    /**
     * Returns the decrypted JSON text only on the provider path; the shell path fills the maps but
     * returns null, as do UNKNOWN and NOT_AVAILABLE.
     */
    public String fetchStoredLog() {
        if (checker.getState() == AvailabilityChecker.State.AVAILABLE_VIA_UPDATES) {
            return loadStoredLog();
        } else if (checker.getState() == AvailabilityChecker.State.AVAILABLE) {
            readShellLog();
        }
        return null;
    }

    private void distributeLines(ArrayList<ArrayList<String>> lines) {
        if (lines == null) { // safety check
            return;
        }
        // Position matters. Index 0 feeds processCallTimes (connectEvents), 1 feeds
        // processConnectTimes (alertingEvents), 2 disconnects and 3 fail causes, so both callers
        // must add their lists in that order.
        if (lines.size() != 4) {
            return;
        }
        processCallTimes(lines.get(0));
        processConnectTimes(lines.get(1));
        processCallDisconnects(lines.get(2));
        processFailCauses(lines.get(3));
    }

    private void readShellLog() {
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        
        String callfailstring = "< LAST_CALL_FAIL_CAUSE";
        String callDisconnectString = "onDisconnect:";
        String connectTimeString = "connectTime=";
        String alertingStatusString = ",ALERTING,";
        
        ArrayList<String> callFailCausesList = new ArrayList<>();
        ArrayList<String> callDisconnectList = new ArrayList<>();
        ArrayList<String> callConnectTimeList = new ArrayList<>();
        ArrayList<String> callAlertingTimeList = new ArrayList<>();

        try {
            // The entire output is buffered in memory before searching, which is why
            // OutOfMemoryError is caught below.
            final Process process = Runtime.getRuntime().exec(shellCommand);
            inputStream = new BufferedInputStream(process.getInputStream());
            byte[] buffer = new byte[100];
            baos = new ByteArrayOutputStream();

            int bytesRead;
            // Reads until end of stream; unlike the availability probe, this keeps all the output.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
        }
            process.destroy();

            final String line = baos.toString();
            collectMatchingLines(callfailstring, line, callFailCausesList);
            collectMatchingLines(callDisconnectString, line, callDisconnectList);
            collectMatchingLines(connectTimeString, line, callConnectTimeList);
            collectMatchingLines(alertingStatusString, line, callAlertingTimeList);
            
        } catch (OutOfMemoryError e) {
            // The error is wrapped in an Exception for the reporter; the lists, possibly empty,
            // are still distributed below.
            TMCoreMediator.reportError(new Exception(e.getMessage(), e.getCause()));
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            CodecUtils.closeQuietly(inputStream);
            CodecUtils.closeQuietly(baos);
        }

        // Built even after a failure, so empty lists simply add no events.
        ArrayList<ArrayList<String>> temp = new ArrayList<ArrayList<String>>(4);
        temp.add(callAlertingTimeList); // ALERTING TIME
        temp.add(callConnectTimeList); // CONNECT TIME
        temp.add(callDisconnectList); // DISCONNECT CAUSE
        temp.add(callFailCausesList); // FAIL CAUSE

        distributeLines(temp);
    }
    
    /**
     * The JSON must hold all four arrays; a missing one throws JSONException, which is reported,
     * returns null and distributes no lines.
     */
    private String loadStoredLog() {
        String data = null;
        final Context context = TMCoreMediator.getContext();
        if (context == null) {
            return null;
        }

        try {
            data = ProviderDataReader.readDecryptedValue(context);
            if (data == null) {
                return null;
            }

            final JSONObject log = new JSONObject(data);
            ArrayList<String> callConnectTimeList = parseJsonArray(log.getJSONArray("connect-time"));
            ArrayList<String> callFailCausesList = parseJsonArray(log.getJSONArray("call-fail-cause"));
            ArrayList<String> callDisconnectCauseList = parseJsonArray(log.getJSONArray("disconnect-cause"));
            ArrayList<String> callAlertingTimeList = parseJsonArray(log.getJSONArray("alerting-time"));

            ArrayList<ArrayList<String>> temp = new ArrayList<>(4);
            temp.add(callAlertingTimeList); // ALERTING TIME
            temp.add(callConnectTimeList); // CONNECT TIME
            temp.add(callDisconnectCauseList); // DISCONNECT CAUSE
            temp.add(callFailCausesList); // FAIL CAUSE
            
            distributeLines(temp);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            data = null;
        }

        return data;
    }
    
    /**
     * An unreadable element is skipped and the rest are kept.
     */
    private static ArrayList<String> parseJsonArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        final ArrayList<String> temp = new ArrayList<>();
        
        for (int i = 0; i < array.length(); i++) {
            try {
                temp.add(array.getString(i));
            } catch (JSONException e) {
                // going with what's been scanned
                continue;
            }
        }
        
        return temp;
    }
    
    /**
     * Collects the full lines that contain the search string.
     *
     * @param searchString substring to match
     * @param line         in a log file, where line breaks are in \n -format
     * @param list         of matching lines
     */
    private static void collectMatchingLines(String searchString, String line, List<String> list) {
        // safety
        if (list == null) {
            return;
        }
        if (searchString == null || line == null) {
            return;
        }

        // For each match, the line is the text between the previous and the next "\n". A match on
        // the first line, or on a last line without a trailing newline, is skipped. For example,
        // in "a\nx=1\n" the search "x=" is found at 2, lineStart is 1 and lineEnd is 5, giving
        // "x=1".
        try {
            int callfailIndex = 0;
            while ((callfailIndex = line.indexOf(searchString, callfailIndex)) > -1) {
                int lineStart = line.lastIndexOf("\n", callfailIndex);
                int lineEnd = line.indexOf("\n", callfailIndex);
                if (lineStart > -1 && lineEnd > -1 && lineStart < lineEnd) {
                    list.add(line.substring(lineStart + 1, lineEnd));
                }
                // Advancing by one finds every occurrence, so a line with two matches is added
                // twice.
                callfailIndex++;
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }
    
    /**
     * The window is [start − 2000 ms, end + 5000 ms] inclusive, e.g. start 10000 and end 20000
     * keep events from 8000 to 25000. The maps are not cleared, so overlapping sessions can share
     * events.
     */
    public RilEventBatch takeSnapshot(long sessionStartTime, long sessionEndTime) {
        final ArrayList<Long> connectTimes = new ArrayList<>();
        final ArrayList<Long> alertingTimes = new ArrayList<>();
        final HashMap<Long, String> disconnectInfo = new HashMap<>();
        final HashMap<Long, String> failCauseInfo = new HashMap<>();

        for (Integer eventCulprit : eventMaps.keySet()) {
            final HashMap<Long, String> map = eventMaps.get(eventCulprit);
            final Set<Long> filteredEvents = filterByWindow(map, sessionStartTime, sessionEndTime);

            // Key 0 is connectEvents and key 1 is alertingEvents, as set in the constructor.
            switch (eventCulprit) {
                case 0:
                    connectTimes.addAll(filteredEvents);
                    break;
                case 1:
                    alertingTimes.addAll(filteredEvents);
                    break;
                case 2:
                    // The cause text is looked up in the same map the filtered keys came from.
                    for (Long key : filteredEvents) {
                        disconnectInfo.put(key, map.get(key));
                    }
                    break;
                case 3:
                    for (Long key : filteredEvents) {
                        failCauseInfo.put(key, map.get(key));
                    }
                    break;
                default:
                    break;
            }
        }

        return new RilEventBatch(connectTimes, alertingTimes, disconnectInfo, failCauseInfo);
    }

    private Set<Long> filterByWindow(HashMap<Long, String> source, long sessionStartTime, long sessionEndTime) {
        final Set<Long> events = new HashSet<>();

        for (final Long eventTime : source.keySet()) {
            if (sessionStartTime - 2000 <= eventTime && eventTime <= sessionEndTime + 5000) {
                events.add(eventTime);
            }
        }
        
        return events;
    }

    /**
     * Clears all four maps through serializeEvents and persists the given timestamp, so later
     * reads drop any event older than it.
     */
    public void appendLogState(StringBuilder sb, long timestamp) {
        sb.append("").append(serializeEvents()).append("}");
        lastAppendTime = timestamp;
        AppPrefs.setRilLogAppendTimestamp(lastAppendTime);
        Logger.logForClass(getClass(), "Update TimeStampLastRilLogAppend: " + DateUtils.formatDateTime(timestamp));
    }

    /**
     * Each map is emptied after it is written, so an event is appended once unless a later read
     * parses it again at or after lastAppendTime.
     */
    private String serializeEvents() {
        final StringBuilder serialized = new StringBuilder();

        if (connectEvents != null) {
            for (Long stamp : connectEvents.keySet()) {
                serialized.append("")
                        .append(DateUtils.formatTimeWithOffset(stamp)).append("}");
            }
            connectEvents.clear();
        }

        if (alertingEvents != null) {
            for (Long stamp : alertingEvents.keySet()) {
                serialized.append("")
                        .append(DateUtils.formatTimeWithOffset(stamp)).append("}");
            }
            alertingEvents.clear();
        }

        if (disconnectEvents != null) {
            for (Long stamp : disconnectEvents.keySet()) {
                final String value = disconnectEvents.get(stamp);
                if (value != null) {
                    // Braces are stripped as in RilEventBatch, since "}" ends each entry.
                    serialized.append("")
                            .append(DateUtils.formatTimeWithOffset(stamp))
                            .append("|")
                            .append(value.replace("{", "").replace("}", ""))
                            .append("}");
                }
            }
            disconnectEvents.clear();
        }

        if (failCauseEvents != null) {
            for (Long stamp : failCauseEvents.keySet()) {
                final String value = failCauseEvents.get(stamp);
                if (value != null) {
                    serialized.append("")
                            .append(DateUtils.formatTimeWithOffset(stamp))
                            .append("|")
                            .append(value.replace("{", "").replace("}", ""))
                            .append("}");
                }
            }
            failCauseEvents.clear();
        }

        return serialized.toString();
}
    
    /**
     * Each parser keeps only lines whose parsed time is at or after lastAppendTime and skips lines
     * with no date match; this one records into connectEvents, with the time as text for the
     * value.
     */
    private void processCallTimes(ArrayList<String> list) {
        Long timeStamp;
        for (String line : list) {
            final Date date = parseDate(line);
            if (date != null) {
                timeStamp = date.getTime();
                if (timeStamp >= lastAppendTime) {
                    connectEvents.put(timeStamp, timeStamp.toString());
                }
            }
        }
    }
    
    /**
     * Fills alertingEvents and logs whether each event was kept or dropped.
     */
    private void processConnectTimes(ArrayList<String> list) {
        Long timeStamp;
        for (String line : list) {
            final Date date = parseDate(line);
            if (date != null) {
                timeStamp = date.getTime();
                if (timeStamp >= lastAppendTime) {
                    alertingEvents.put(timeStamp, timeStamp.toString());
                    Logger.logForClass(getClass(), "NEW processConnectTime: occurance ts : " + DateUtils.formatDateTime(timeStamp) + " >= " + DateUtils.formatDateTime(lastAppendTime) + " = ts last append");
                } else {
                    Logger.logForClass(getClass(), "NEW processConnectTime: occurance ts : " + DateUtils.formatDateTime(timeStamp) + " < " + DateUtils.formatDateTime(lastAppendTime) + " = ts last append");
                }
            }
        }
    }

    private void processCallDisconnects(ArrayList<String> list) {
        Long timeStamp;
        for (String line : list) {
            final Date date = parseDate(line);
            if (date != null) {
                timeStamp = date.getTime();
                if (timeStamp >= lastAppendTime) {
                    // A line with no text after "onDisconnect:" is not recorded, even when its
                    // date is new.
                    final String cause = extractDisconnect(line);
                    if (cause != null) {
                        disconnectEvents.put(timeStamp, cause);
                        Logger.logForClass(getClass(), "NEW processCallDisconnect: occurance ts : " + DateUtils.formatDateTime(timeStamp) + " >= " + DateUtils.formatDateTime(lastAppendTime) + " = ts last append; Result: " + cause);
                    }
                }
            }
        }
    }

    private void processFailCauses(ArrayList<String> list) {
        Long timeStamp;
        for (String line : list) {
            final Date date = parseDate(line);
            if (date != null) {
                timeStamp = date.getTime();
                if (timeStamp >= lastAppendTime) {
                    final String cause = extractFailCause(line);
                    if (cause != null) {
                        failCauseEvents.put(timeStamp, cause);
}
            }
        }
    }
    }

    /**
     * The year and time zone come from the current date, since only month through second are set.
     * For example, groups 03, 15, 08, 30, 05 and 250 give 15 March at 08:30:05 of the current
     * year, with 250 ms then added. A non-numeric group is reported and gives null.
     */
    private Date parseDate(String logEntry) {
        Date date = null;
        try {
            final Matcher matcher = datePattern.matcher(logEntry);

            if (matcher.find()) {
                date = SystemStats.getCurrentDate();

                // Date months are 0-based.
                date.setMonth(Integer.valueOf(matcher.group(1)) - 1); // JAN is from 0
                date.setDate(Integer.valueOf(matcher.group(2)));
                date.setHours(Integer.valueOf(matcher.group(3)));
                date.setMinutes(Integer.valueOf(matcher.group(4)));
                date.setSeconds(Integer.valueOf(matcher.group(5)));

                final Long milis = Long.valueOf(matcher.group(6));
                final long timeStamp = date.getTime();
                // Milliseconds are added to the time built above rather than set.
                date.setTime(timeStamp + milis);
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return null;
        }

        return date;
    }

    private String extractDisconnect(String line) {
        try {
            // Captures everything after "onDisconnect:" and any whitespace, up to the end of the
            // line.
            final Pattern p = Pattern.compile("onDisconnect\\:\\s*(.+)", Pattern.MULTILINE);
            final Matcher m = p.matcher(line);
            
            if(!m.find()) {
                return null;
            }
            
            return m.group(1);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return null;
        }
    }

    private String extractFailCause(String line) {
        try {
            // Skips optional opening braces after the tag; the greedy group runs to the end of the
            // line, so trailing braces stay in the cause until serialisation strips them.
            final Pattern p = Pattern.compile("\\<\\s*LAST_CALL_FAIL_CAUSE\\s*\\{*(.+)\\}*", Pattern.MULTILINE);
            final Matcher m = p.matcher(line);

            if (!m.find()) {
                return null;
            }

            return m.group(1);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            return null;
        }
    }
    
    /**
     * Must run before fetchStoredLog so the checker can leave UNKNOWN; the shell probe finishes
     * asynchronously.
     */
    public void start() {
        checker.check();
    }

    public AvailabilityChecker.State getState() {
        return checker.getState();
    }
}
