package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;
import com.report.tools.ServerMessage;
import com.tm.feedback.Incident;
import com.tm.location.LocationTrafficMediator;
import com.tm.monitor.CdrRecord;
import com.tm.monitor.UsageSnapshot;
import com.tm.monitor.TMCoreMediator;
import com.tm.scheduler2.EventTask;
import com.tm.scheduler2.Task;
import com.tm.monitor.battery.BatteryInfo;
import com.tm.monitor.battery.BatteryStates;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.signal.SignalEntry;
import com.tm.signal.SignalHistogram;
import com.tm.stats.StateDurations;
import com.tm.telemetry.TrafficCounter;
import com.tm.traffic.trace.DataUsageProvider;
import com.tm.traffic.trace.UidTraceEntries;
import com.tm.v.speedtest.SpeedTestResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The core's SQLite store. Each area keeps its rows in its own table, created in onCreate.
 * Errors come out as the unchecked SQLiteException (or another RuntimeException).
 */
public class DataHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    // Transmit queue: reports kept for a later resend (TransmitTask).
    private static final String TABLE_TX = "TxMessages";
    private static final String TX_ID = "_id";
    private static final String TX_TIMESTAMP = "ts";
    private static final String TX_HEADER = "header";
    private static final String TX_TYPE = "type";
    private static final String TX_ENDPOINT = "endpoint";
    private static final String TX_MESSAGE_TYPE = "msgtype";
    private static final String TX_CONTENT = "content";

    // Speed-test history: the values SpeedTestEntry reads, keyed by the test's timestamp.
    private static final String TABLE_ST = "SpeedTests";
    private static final String[] ST_COLUMNS = {"ts", "dl", "ul", "method", "transport", "nettype",
            "provider", "lat", "lon", "icmp", "http", "web", "flags"};

    private static final String TABLE_TRACES = "Traces";
    private static final String TABLE_TRACE_ENTRIES = "TraceEntries";
    private static final String TABLE_TRACE_AGGREGATIONS = "TraceAggregations";
    private static final String TABLE_DAILY_TRAFFIC = "DailyTraffic";
    private static final String TABLE_APP_BUCKETS = "AppBuckets";
    private static final String TABLE_RAT = "RatTrace";
    private static final String TABLE_CDRS = "Cdrs";

    // The server's tasks (scheduler2): the task's own JSON with its window and state.
    private static final String TABLE_TASKS = "Tasks";
    private static final String TABLE_CONNECT_TESTS = "ConnectTests";
    private static final String TABLE_QOS = "Qos";
    private static final String TABLE_BATTERY = "Battery";
    private static final String TABLE_TICKETS = "FeedbackTickets";
    // Signal strength trace: seconds per signal level and network type (SignalStrengthTrace).
    private static final String TABLE_SIGNAL = "SignalStrength";
    /**
     * The network keys of SignalStrengthTrace, indexed by the stored network type.
     */
    private static final String[] SIGNAL_NETWORK_KEYS = {"off", "mobile GSM", "mobile LTE", "wifi GSM", "wifi LTE"};

    /**
     * The kind under which TotalTrafficHistory keeps its daily totals; the places use their names.
     */
    private static final String KIND_TOTAL = "TOTAL";

    /**
     * SMS record types (total, error, home, work, roaming); every other type is a call record.
     */
    private static final String SMS_TYPES = "(3, 4, 14, 15, 16)";

    /**
     * The networks of the stored app usage buckets.
     */
    public enum NetworkType { MOBILE, WIFI }

    /**
     * Compiled by storeTraces for UidTraceEntries.saveToDatabase, which binds their columns.
     */
    public SQLiteStatement insertTraceEntryStmt;
    public SQLiteStatement insertTraceAggregationStmt;

    public DataHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TX + " ("
                + TX_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TX_TIMESTAMP + " INTEGER NOT NULL, "
                + TX_HEADER + " INTEGER NOT NULL, "
                + TX_TYPE + " INTEGER NOT NULL, "
                + TX_ENDPOINT + " INTEGER NOT NULL, "
                + TX_MESSAGE_TYPE + " INTEGER NOT NULL, "
                + TX_CONTENT + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ST + " (ts INTEGER PRIMARY KEY, dl INTEGER, "
                + "ul INTEGER, method INTEGER, transport INTEGER, nettype INTEGER, provider TEXT, "
                + "lat REAL, lon REAL, icmp REAL, http REAL, web INTEGER, flags INTEGER)");
        // Traffic: per-uid traces with their samples and aggregates (DataTrace), daily totals by
        // kind (TotalTrafficHistory, LocationTrafficMediator places), app usage buckets
        // (AppDataRecorder), time per radio technology and day (RatTraceRecorder).
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TRACES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER, pkg TEXT, app TEXT, roaming INTEGER, packageknown INTEGER, labelknown INTEGER, tethered INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TRACE_ENTRIES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER, start INTEGER, stop INTEGER, startrxbytes INTEGER, stoprxbytes INTEGER, starttxbytes INTEGER, "
                + "stoptxbytes INTEGER, type INTEGER, usagetime INTEGER, transfercounter INTEGER, lasttransfer TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TRACE_AGGREGATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER, type INTEGER, key INTEGER, mobilerx INTEGER, mobiletx INTEGER, wifirx INTEGER, wifitx INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DAILY_TRAFFIC + " (kind TEXT, day INTEGER, "
                + "rx1 INTEGER, rx2 INTEGER, tx1 INTEGER, tx2 INTEGER, PRIMARY KEY (kind, day))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APP_BUCKETS + " (network TEXT, uid INTEGER, start INTEGER, "
                + "stop INTEGER, rx INTEGER, tx INTEGER, roaming INTEGER, state INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RAT + " (day INTEGER, rat INTEGER, duration INTEGER, PRIMARY KEY (day, rat))");
        // Call and SMS records, QoS days, battery samples and feedback tickets.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CDRS + " (ts INTEGER, type INTEGER, direction INTEGER, value INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TASKS + " (type TEXT, name TEXT, id TEXT, start INTEGER, "
                + "end INTEGER, json TEXT, state INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONNECT_TESTS + " (ts INTEGER, transport TEXT, success INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_QOS + " (day INTEGER PRIMARY KEY, ts INTEGER, fs INTEGER, ls INTEGER, ns INTEGER, poweroff INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BATTERY + " (ts INTEGER PRIMARY KEY, level INTEGER, status INTEGER, voltage INTEGER, "
                + "temperature INTEGER, plugged INTEGER, scale INTEGER, display INTEGER, doze TEXT, powersave TEXT, optimization TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TICKETS + " (ticket TEXT, ts INTEGER, lat REAL, lon REAL, alarm INTEGER, "
                + "state INTEGER, network TEXT, radio TEXT, region TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SIGNAL
                + " (ts INTEGER NOT NULL, nettype INTEGER NOT NULL, level INTEGER NOT NULL, duration INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is created with IF NOT EXISTS, so this only adds the missing ones.
        onCreate(db);
    }

    public int countTxMessages() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_TX);
    }

    /**
     * Stores the message with its creation time (getTimestamp), header, type, endpoint, message
     * type and content as they are now.
     */
    public void insertTxMessage(ServerMessage message) {
        final ContentValues values = new ContentValues();
        values.put(TX_TIMESTAMP, message.getTimestamp());
        values.put(TX_HEADER, message.getHeader());
        values.put(TX_TYPE, message.getType());
        values.put(TX_ENDPOINT, message.getEndpoint());
        values.put(TX_MESSAGE_TYPE, message.getMessageType().getCode());
        values.put(TX_CONTENT, message.getContent());
        getWritableDatabase().insertOrThrow(TABLE_TX, null, values);
    }

    /**
     * Deletes the messages created more than maxAgeMs before now and returns how many went.
     */
    public int deleteOldTxMessages(long maxAgeMs) {
        final long oldest = SystemStats.getCurrentTimeMillis() - maxAgeMs;
        return getWritableDatabase().delete(TABLE_TX, TX_TIMESTAMP + " < ?",
                new String[]{String.valueOf(oldest)});
    }

    /**
     * Fills the message with the oldest stored row (lowest row id) through its setters. Returns
     * false when the table is empty.
     */
    public boolean loadTxMessage(ServerMessage message) {
        final Cursor cursor = getReadableDatabase().query(TABLE_TX,
                new String[]{TX_ID, TX_TIMESTAMP, TX_HEADER, TX_TYPE, TX_ENDPOINT, TX_MESSAGE_TYPE, TX_CONTENT},
                null, null, null, null, TX_ID + " ASC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            message.setRowId(cursor.getInt(0))
                    .setTimestamp(cursor.getLong(1))
                    .setHeader(cursor.getInt(2))
                    .setType(cursor.getInt(3))
                    .setEndpoint(cursor.getInt(4))
                    .setMessageType(ServerMessage.MessageType.fromCode(cursor.getInt(5)))
                    .setContent(cursor.getString(6));
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns false when no row had that id.
     */
    public boolean deleteTxMessage(int rowId) {
        return getWritableDatabase().delete(TABLE_TX, TX_ID + " = ?",
                new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * Saves the header, whose low byte counts the transmission attempts.
     */
    public void updateTxAttempts(int rowId, int header) {
        final ContentValues values = new ContentValues();
        values.put(TX_HEADER, header);
        getWritableDatabase().update(TABLE_TX, values, TX_ID + " = ?",
                new String[]{String.valueOf(rowId)});
    }

    public boolean isWritable() {
        return getWritableDatabase().isOpen();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    // ---- Speed-test history (SpeedTestHistoryManager) ----

    /**
     * Stores the result; a result with the same timestamp is replaced.
     */
    public void insertSpeedtest(SpeedTestResult result) {
        final ContentValues values = new ContentValues();
        values.put("ts", result.getTestTimestamp());
        values.put("dl", result.getPingCount());
        values.put("ul", result.getSampleCount());
        values.put("method", result.getCalculationMethod().toInteger());
        values.put("transport", result.getConnectionPort());
        values.put("nettype", result.getConnectionRetries());
        values.put("provider", result.getConnectionHost());
        values.put("lat", result.getJitterValue());
        values.put("lon", result.getPingLatency());
        values.put("icmp", result.getDownloadThroughput());
        values.put("http", result.getUploadThroughput());
        values.put("web", result.getFailureCount());
        values.put("flags", result.getFlags());
        getWritableDatabase().insertWithOnConflict(TABLE_ST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteSpeedtests() {
        getWritableDatabase().delete(TABLE_ST, null, null);
    }

    public void deleteSpeedtest(SpeedTestResult result) {
        getWritableDatabase().delete(TABLE_ST, "ts = ?", new String[]{String.valueOf(result.getTestTimestamp())});
    }

    public void deleteSpeedtests(List<SpeedTestResult> results) {
        for (SpeedTestResult result : results) {
            deleteSpeedtest(result);
        }
    }

    /**
     * The stored results, newest first; a limit of 0 or less loads all.
     */
    public SpeedTestResult[] loadSpeedtests(int limit) {
        final Cursor cursor = getReadableDatabase().query(TABLE_ST, ST_COLUMNS, null, null, null, null,
                "ts DESC", limit > 0 ? String.valueOf(limit) : null);
        try {
            SpeedTestResult[] results = new SpeedTestResult[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                SpeedTestResult result = new SpeedTestResult(cursor.getLong(0));
                result.setPingCount(cursor.getInt(1));
                result.setSampleCount(cursor.getInt(2));
                result.setCalculationMethod(ThroughputCalculationMethod.fromInteger(cursor.getInt(3)));
                result.setConnectionPort(cursor.getInt(4));
                result.setConnectionRetries(cursor.getInt(5));
                result.setConnectionHost(cursor.getString(6));
                result.setJitterValue(cursor.getDouble(7));
                result.setPingLatency(cursor.getDouble(8));
                result.setDownloadThroughput(cursor.getDouble(9));
                result.setUploadThroughput(cursor.getDouble(10));
                result.setFailureCount(cursor.getInt(11));
                result.setFlags(cursor.getInt(12));
                results[i] = result;
            }
            return results;
        } finally {
            cursor.close();
        }
    }

    // ---- Traffic (traffic/trace, location, telemetry) ----

    /**
     * Replaces the stored traces with the given ones, their samples and aggregates included.
     */
    public void storeTraces(Hashtable<Integer, UidTraceEntries> traces) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_TRACES, null, null);
            db.delete(TABLE_TRACE_ENTRIES, null, null);
            db.delete(TABLE_TRACE_AGGREGATIONS, null, null);
            if (insertTraceEntryStmt != null) {
                insertTraceEntryStmt.close();
            }
            if (insertTraceAggregationStmt != null) {
                insertTraceAggregationStmt.close();
            }
            insertTraceEntryStmt = db.compileStatement("INSERT INTO " + TABLE_TRACE_ENTRIES + " (uid, start, stop, startrxbytes, "
                    + "stoprxbytes, starttxbytes, stoptxbytes, type, usagetime, transfercounter, lasttransfer) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            insertTraceAggregationStmt = db.compileStatement("INSERT INTO " + TABLE_TRACE_AGGREGATIONS
                    + " (uid, type, key, mobilerx, mobiletx, wifirx, wifitx) VALUES (?,?,?,?,?,?,?)");
            for (UidTraceEntries entry : traces.values()) {
                entry.saveToDatabase(this);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int countTraces() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_TRACES);
    }

    public void insertTrace(int uid, String pkg, String app, boolean roaming, boolean packageKnown, boolean labelKnown, boolean tethered) {
        final ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("pkg", pkg);
        values.put("app", app);
        values.put("roaming", roaming);
        values.put("packageknown", packageKnown);
        values.put("labelknown", labelKnown);
        values.put("tethered", tethered);
        getWritableDatabase().insertOrThrow(TABLE_TRACES, null, values);
    }

    /**
     * Fills the target from the trace at the 1-based row index and returns its uid.
     */
    public int loadTrace(UidTraceEntries target, int rowIndex) {
        final Cursor cursor = getReadableDatabase().query(TABLE_TRACES,
                new String[]{"uid", "pkg", "app", "roaming", "packageknown", "labelknown", "tethered"},
                null, null, null, null, "_id ASC", (rowIndex - 1) + ",1");
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("no trace at row " + rowIndex);
            }
            target.setNames(cursor.getString(1), cursor.getString(2));
            target.roaming = cursor.getInt(3) != 0;
            target.packageKnown = cursor.getInt(4) != 0;
            target.labelKnown = cursor.getInt(5) != 0;
            target.tethered = cursor.getInt(6) != 0;
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Moves the stored history of one uid to another.
     */
    public void assignUid(int oldUid, int newUid) {
        final ContentValues values = new ContentValues();
        values.put("uid", newUid);
        final String[] args = {String.valueOf(oldUid)};
        for (String table : new String[]{TABLE_TRACES, TABLE_TRACE_ENTRIES, TABLE_TRACE_AGGREGATIONS}) {
            getWritableDatabase().update(table, values, "uid = ?", args);
        }
    }

    public void storeTotalTraffic(TreeMap<Integer, TrafficCounter> days) {
        storeDailyTraffic(KIND_TOTAL, days);
    }

    public void loadTotalTraffic(Map<Integer, TrafficCounter> target) {
        loadDailyTraffic(KIND_TOTAL, target);
    }

    public void storeTrafficByType(TreeMap<Integer, TrafficCounter> days, LocationTrafficMediator.PlaceType place) {
        storeDailyTraffic(place.name(), days);
    }

    public void loadTrafficByType(TreeMap<Integer, TrafficCounter> target, LocationTrafficMediator.PlaceType place) {
        loadDailyTraffic(place.name(), target);
    }

    /**
     * The given days replace the stored ones of the kind.
     */
    private void storeDailyTraffic(String kind, Map<Integer, TrafficCounter> days) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DAILY_TRAFFIC, "kind = ?", new String[]{kind});
            for (Map.Entry<Integer, TrafficCounter> day : days.entrySet()) {
                final ContentValues values = new ContentValues();
                values.put("kind", kind);
                values.put("day", day.getKey());
                values.put("rx1", day.getValue().rxPrimary);
                values.put("rx2", day.getValue().rxSecondary);
                values.put("tx1", day.getValue().txPrimary);
                values.put("tx2", day.getValue().txSecondary);
                db.insertWithOnConflict(TABLE_DAILY_TRAFFIC, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void loadDailyTraffic(String kind, Map<Integer, TrafficCounter> target) {
        final Cursor cursor = getReadableDatabase().query(TABLE_DAILY_TRAFFIC, new String[]{"day", "rx1", "rx2", "tx1", "tx2"},
                "kind = ?", new String[]{kind}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final TrafficCounter counter = new TrafficCounter();
                counter.rxPrimary = cursor.getLong(1);
                counter.rxSecondary = cursor.getLong(2);
                counter.txPrimary = cursor.getLong(3);
                counter.txSecondary = cursor.getLong(4);
                target.put(cursor.getInt(0), counter);
            }
        } finally {
            cursor.close();
        }
    }

    public void deleteTotalTraffic() {
        deleteDailyTraffic(KIND_TOTAL);
    }

    public void deleteTrafficByType(LocationTrafficMediator.PlaceType place) {
        deleteDailyTraffic(place.name());
    }

    private void deleteDailyTraffic(String kind) {
        getWritableDatabase().delete(TABLE_DAILY_TRAFFIC, "kind = ?", new String[]{kind});
    }

    public List<DataUsageProvider.UsageBucket> loadStoredRecords(NetworkType network) {
        final List<DataUsageProvider.UsageBucket> records = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(TABLE_APP_BUCKETS,
                new String[]{"uid", "start", "stop", "rx", "tx", "roaming", "state"},
                "network = ?", new String[]{network.name()}, null, null, "start ASC");
        try {
            while (cursor.moveToNext()) {
                records.add(new DataUsageProvider.UsageBucket(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2),
                        cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * The buckets replace the stored ones of the network: each holds the usage since the last
     * query checkpoint, which the next report merges back in.
     */
    public void storeAppBuckets(List<DataUsageProvider.UsageBucket> buckets, NetworkType network) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_APP_BUCKETS, "network = ?", new String[]{network.name()});
            for (DataUsageProvider.UsageBucket bucket : buckets) {
                final ContentValues values = new ContentValues();
                values.put("network", network.name());
                values.put("uid", bucket.getUid());
                values.put("start", bucket.getStartTime());
                values.put("stop", bucket.getEndTime());
                values.put("rx", bucket.getRxBytes());
                values.put("tx", bucket.getTxBytes());
                values.put("roaming", bucket.getRoaming());
                values.put("state", bucket.getState());
                db.insertOrThrow(TABLE_APP_BUCKETS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the duration to the time of the radio technology on the day (its start in ms).
     */
    public void addRatDuration(long day, int rat, long duration) {
        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO " + TABLE_RAT + " (day, rat, duration) VALUES (?, ?, 0)", new Object[]{day, rat});
        db.execSQL("UPDATE " + TABLE_RAT + " SET duration = duration + ? WHERE day = ? AND rat = ?", new Object[]{duration, day, rat});
    }

    public void deleteRatDurations() {
        getWritableDatabase().delete(TABLE_RAT, null, null);
    }

    /**
     * Rows of [day, rat, duration] from the given day on.
     */
    public List<long[]> loadRatDurations(long fromDay) {
        final List<long[]> rows = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(TABLE_RAT, new String[]{"day", "rat", "duration"},
                "day >= ?", new String[]{String.valueOf(fromDay)}, null, null, "day ASC");
        try {
            while (cursor.moveToNext()) {
                rows.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    // ---- Call and SMS records, QoS, battery, feedback ----

    /**
     * The sum of the values of the records in [start, end] whose type is one of the given ones.
     */
    public int sumCdrs(long start, long end, int[] types, int direction) {
        final StringBuilder in = new StringBuilder();
        final List<String> args = new ArrayList<>();
        args.add(String.valueOf(start));
        args.add(String.valueOf(end));
        args.add(String.valueOf(direction));
        for (int type : types) {
            in.append(in.length() == 0 ? "?" : ", ?");
            args.add(String.valueOf(type));
        }
        final Cursor cursor = getReadableDatabase().rawQuery("SELECT TOTAL(value) FROM " + TABLE_CDRS
                + " WHERE ts >= ? AND ts <= ? AND direction = ? AND type IN (" + in + ")", args.toArray(new String[0]));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The connect tests since the given time over the transport (ALL: any), all or the failed ones.
     */
    public int countConnectTests(long since, NetworkTypes.TransportType transport, boolean failedOnly) {
        String selection = "ts >= ?";
        final List<String> args = new ArrayList<>();
        args.add(String.valueOf(since));
        if (transport != NetworkTypes.TransportType.ALL) {
            selection += " AND transport = ?";
            args.add(transport.name());
        }
        if (failedOnly) {
            selection += " AND success = 0";
        }
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CONNECT_TESTS, selection, args.toArray(new String[0]));
    }

    public void deleteCdrs() {
        getWritableDatabase().delete(TABLE_CDRS, null, null);
    }

    public CdrRecord[] loadCallCdrs() {
        return loadCdrs("type NOT IN " + SMS_TYPES);
    }

    public CdrRecord[] loadSmsCdrs() {
        return loadCdrs("type IN " + SMS_TYPES);
    }

    private CdrRecord[] loadCdrs(String selection) {
        final List<CdrRecord> records = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(TABLE_CDRS, new String[]{"ts", "type", "direction", "value"},
                selection, null, null, null, "ts ASC");
        try {
            while (cursor.moveToNext()) {
                records.add(new CdrRecord(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return records.toArray(new CdrRecord[0]);
    }

    /**
     * Keeps the durations of the day and drops the days stored more than maxAgeDays ago.
     */
    public boolean storeQos(StateDurations today, int dayOfYear, int maxAgeDays) {
        final long now = SystemStats.getCurrentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put("day", dayOfYear);
        values.put("ts", now);
        values.put("fs", today.getFsSeconds());
        values.put("ls", today.getLsSeconds());
        values.put("ns", today.getNsSeconds());
        values.put("poweroff", today.getPowerOffSeconds());
        final SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(TABLE_QOS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.delete(TABLE_QOS, "ts < ?", new String[]{String.valueOf(now - maxAgeDays * 86400000L)});
        return true;
    }

    public void loadQos(TreeMap<Integer, StateDurations> into) {
        final Cursor cursor = getReadableDatabase().query(TABLE_QOS, new String[]{"day", "fs", "ls", "ns", "poweroff"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final StateDurations day = new StateDurations();
                day.setFsSeconds(cursor.getInt(1));
                day.setLsSeconds(cursor.getInt(2));
                day.setNsSeconds(cursor.getInt(3));
                day.setPowerOffSeconds(cursor.getInt(4));
                into.put(cursor.getInt(0), day);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the samples and drops the ones older than the given days.
     */
    public boolean storeBattery(TreeMap<Long, BatteryInfo> samples, int days) {
        final SQLiteDatabase db = getWritableDatabase();
        for (BatteryInfo info : samples.values()) {
            final ContentValues values = new ContentValues();
            values.put("ts", info.getTime());
            values.put("level", info.getLevel());
            values.put("status", info.getStatus());
            values.put("voltage", info.getVoltage());
            values.put("temperature", info.getTemperature());
            values.put("plugged", info.getPlugged());
            values.put("scale", info.getScale());
            values.put("display", info.getDisplayState());
            values.put("doze", info.getDozeState().name());
            values.put("powersave", info.getPowerSaveState().name());
            values.put("optimization", info.getOptimizationState().name());
            db.insertWithOnConflict(TABLE_BATTERY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.delete(TABLE_BATTERY, "ts < ?", new String[]{String.valueOf(SystemStats.getCurrentTimeMillis() - days * 86400000L)});
        return true;
    }

    public TreeMap<Long, BatteryInfo> loadBattery() {
        final TreeMap<Long, BatteryInfo> samples = new TreeMap<>();
        final Cursor cursor = getReadableDatabase().query(TABLE_BATTERY, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                samples.put(cursor.getLong(0), new BatteryInfo(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4), "", 1, cursor.getInt(5), cursor.getInt(6), cursor.getInt(7),
                        BatteryStates.DozeState.valueOf(cursor.getString(8)),
                        BatteryStates.PowerSaveState.valueOf(cursor.getString(9)),
                        BatteryStates.OptimizationState.valueOf(cursor.getString(10))));
            }
        } finally {
            cursor.close();
        }
        return samples;
    }

    public void storeFeedbackTickets(List<Incident> incidents) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            deleteFeedbackTickets();
            for (Incident incident : incidents) {
                final ContentValues values = new ContentValues();
                values.put("ticket", incident.getTicketId());
                values.put("ts", incident.getTimestamp());
                values.put("lat", incident.getLatitude());
                values.put("lon", incident.getLongitude());
                values.put("alarm", incident.getAlarmId());
                values.put("state", incident.getState());
                values.put("network", incident.getNetworkName());
                values.put("radio", incident.getRadioTech());
                values.put("region", incident.getRegion());
                db.insertOrThrow(TABLE_TICKETS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void loadFeedbackTickets(List<Incident> into) {
        final Cursor cursor = getReadableDatabase().query(TABLE_TICKETS, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final Incident incident = new Incident();
                incident.setTicketId(cursor.getString(0));
                incident.setTimestamp(cursor.getLong(1));
                incident.setLatitude(cursor.getDouble(2));
                incident.setLongitude(cursor.getDouble(3));
                incident.setAlarmId(cursor.getInt(4));
                incident.setState(cursor.getInt(5));
                incident.setNetworkName(cursor.getString(6));
                incident.setRadioTech(cursor.getString(7));
                incident.setRegion(cursor.getString(8));
                into.add(incident);
            }
        } finally {
            cursor.close();
        }
    }

    public void deleteFeedbackTickets() {
        getWritableDatabase().delete(TABLE_TICKETS, null, null);
    }

    /**
     * A counter already stored for the same time, type and direction takes the new value; the
     * others are added.
     */
    public void updateCdrs(CdrRecord[] records) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CdrRecord record : records) {
                final ContentValues values = new ContentValues();
                values.put("value", record.value);
                final String[] key = {String.valueOf(record.timestamp), String.valueOf(record.type), String.valueOf(record.direction)};
                if (db.update(TABLE_CDRS, values, "ts = ? AND type = ? AND direction = ?", key) == 0) {
                    values.put("ts", record.timestamp);
                    values.put("type", record.type);
                    values.put("direction", record.direction);
                    db.insertOrThrow(TABLE_CDRS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A connection set-up test, for the success counts per transport (Monitor.countSince).
     */
    public void insertConnectTest(UsageSnapshot test) {
        final ContentValues values = new ContentValues();
        values.put("ts", test.timestamp);
        values.put("transport", (test.quality == NetworkTypes.RadioType.WIFI.getCode()
                ? NetworkTypes.TransportType.WIFI : NetworkTypes.TransportType.MOBILE).name());
        values.put("success", test.retries == 0 ? 1 : 0);
        getWritableDatabase().insertOrThrow(TABLE_CONNECT_TESTS, null, values);
    }

    public void deleteOldConnectTests(int days) {
        getWritableDatabase().delete(TABLE_CONNECT_TESTS, "ts < ?",
                new String[]{String.valueOf(SystemStats.getCurrentTimeMillis() - days * 86400000L)});
    }

    public void deleteOldCdrs(int days) {
        final long oldest = SystemStats.getCurrentTimeMillis() - days * 86400000L;
        getWritableDatabase().delete(TABLE_CDRS, "ts < ?", new String[]{String.valueOf(oldest)});
    }

    public void insertTask(String type, String name, String id, long start, long end, String json) {
        insertTask(type, name, id, start, end, json, 0);
    }

    /**
     * A task of the same type, name, id and start replaces the stored one.
     */
    public void insertTask(String type, String name, String id, long start, long end, String json, int state) {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TASKS, "type = ? AND name = ? AND id = ? AND start = ?",
                new String[]{type, name, id, String.valueOf(start)});
        final ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("id", id);
        values.put("start", start);
        values.put("end", end);
        values.put("json", json);
        values.put("state", state);
        db.insertOrThrow(TABLE_TASKS, null, values);
    }

    /**
     * The tasks whose window overlaps [from, to), event tasks as EventTask, with their state.
     */
    public Task[] getTasksInRange(long from, long to) {
        final List<Task> tasks = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(TABLE_TASKS, new String[]{"type", "json", "state"},
                "start < ? AND end > ?", new String[]{String.valueOf(to), String.valueOf(from)}, null, null, "start ASC");
        try {
            while (cursor.moveToNext()) {
                try {
                    final JSONObject json = new JSONObject(cursor.getString(1));
                    final Task task = "event_task".equals(cursor.getString(0)) ? new EventTask(json) : new Task(json);
                    task.setState(cursor.getInt(2));
                    tasks.add(task);
                } catch (Exception e) {
                    TMCoreMediator.reportError(e);
                }
            }
        } finally {
            cursor.close();
        }
        return tasks.toArray(new Task[0]);
    }

    public void pruneTasksBefore(long ts) {
        getWritableDatabase().delete(TABLE_TASKS, "end < ?", new String[]{String.valueOf(ts)});
    }

    /**
     * Deletes the tasks that match every given field; an empty text, a time of 0 and a state of
     * -1 match any task.
     */
    public void deleteTasks(String type, String name, String id, long start, long end, int state) {
        final StringBuilder where = new StringBuilder("1");
        final List<String> args = new ArrayList<>();
        String[][] texts = {{"type", type}, {"name", name}, {"id", id}};
        for (String[] text : texts) {
            if (text[1] != null && text[1].length() > 0) {
                where.append(" AND ").append(text[0]).append(" = ?");
                args.add(text[1]);
            }
        }
        if (start != 0) {
            where.append(" AND start = ?");
            args.add(String.valueOf(start));
        }
        if (end != 0) {
            where.append(" AND end = ?");
            args.add(String.valueOf(end));
        }
        if (state != -1) {
            where.append(" AND state = ?");
            args.add(String.valueOf(state));
        }
        getWritableDatabase().delete(TABLE_TASKS, where.toString(), args.toArray(new String[0]));
    }

    // ---- Signal strength trace ----

    public void storeSignalStrength(List<SignalEntry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SignalEntry entry : entries) {
                ContentValues values = new ContentValues();
                values.put("ts", entry.timestamp);
                values.put("nettype", entry.netType);
                values.put("level", entry.signalLevel);
                values.put("duration", entry.durationSec);
                db.insertOrThrow(TABLE_SIGNAL, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sums the seconds per level of the rows stored since fromTs into one histogram per network key.
     */
    public void loadSignalStrength(HashMap<String, SignalHistogram> out, long fromTs) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT nettype, level, SUM(duration) FROM " + TABLE_SIGNAL
                + " WHERE ts >= ? GROUP BY nettype, level", new String[]{String.valueOf(fromTs)});
        try {
            while (cursor.moveToNext()) {
                String key = SIGNAL_NETWORK_KEYS[cursor.getInt(0)];
                SignalHistogram histogram = out.get(key);
                if (histogram == null) {
                    histogram = new SignalHistogram();
                    out.put(key, histogram);
                }
                histogram.addCount(cursor.getInt(1), cursor.getInt(2), 0);
            }
        } finally {
            cursor.close();
        }
    }

    public void deleteOldSignalStrength(long toTs) {
        getWritableDatabase().delete(TABLE_SIGNAL, "ts < ?", new String[]{String.valueOf(toTs)});
    }
}
