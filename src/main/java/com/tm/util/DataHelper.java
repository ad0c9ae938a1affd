package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;
import com.report.tools.ServerMessage;
import com.tm.netstate.SystemStats;
import com.tm.v.speedtest.SpeedTestResult;

import java.util.List;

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
}
