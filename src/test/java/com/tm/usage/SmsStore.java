package com.tm.usage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * The platform's SMS store (content://sms) for the run: its columns type, date, body and
 * error_code, and its query builder, which puts the selection in parentheses.
 */
public class SmsStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, body TEXT, error_code INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sms");
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
    }

    /**
     * A message of the given type (1 received, 2 sent, 5 failed) at the given time.
     */
    public static void add(SmsStore store, int type, long date, int length, int errorCode) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("date", date);
        values.put("body", new String(new char[length]).replace('\0', 'x'));
        values.put("error_code", errorCode);
        store.insert(Uri.parse("content://sms"), values);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
