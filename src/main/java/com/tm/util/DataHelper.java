package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.report.tools.ServerMessage;
import com.tm.netstate.SystemStats;
import com.tm.signal.SignalEntry;
import com.tm.signal.SignalHistogram;

import java.util.HashMap;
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

    // Signal strength trace: seconds per signal level and network type (SignalStrengthTrace).
    private static final String TABLE_SIGNAL = "SignalStrength";
    /**
     * The network keys of SignalStrengthTrace, indexed by the stored network type.
     */
    private static final String[] SIGNAL_NETWORK_KEYS = {"off", "mobile GSM", "mobile LTE", "wifi GSM", "wifi LTE"};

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

    // Signal strength trace ------------------------------------------------------------------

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
