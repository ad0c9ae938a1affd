package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.report.tools.ServerMessage;
import com.tm.monitor.CdrRecord;
import com.tm.netstate.SystemStats;

import java.util.ArrayList;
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

    // Call and SMS counters (CdrRecord): one value per time, type and direction.
    private static final String TABLE_CDRS = "Cdrs";
    private static final String SMS_TYPES = "(3, 4, 14, 15, 16)";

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
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CDRS + " (ts INTEGER, type INTEGER, direction INTEGER, value INTEGER)");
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

    public void deleteOldCdrs(int days) {
        final long oldest = SystemStats.getCurrentTimeMillis() - days * 86400000L;
        getWritableDatabase().delete(TABLE_CDRS, "ts < ?", new String[]{String.valueOf(oldest)});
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
}
