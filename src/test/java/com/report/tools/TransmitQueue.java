package com.report.tools;

import android.database.Cursor;

import com.tm.monitor.TMCoreMediator;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts of the messages kept in the transmit queue for a later send, decoded.
 */
public class TransmitQueue {

    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        try (Cursor cursor = TMCoreMediator.getDataStore().getReadableDatabase()
                .rawQuery("SELECT content FROM TxMessages ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                texts.add(MessageEncoder.decodeMessage(cursor.getString(0)));
            }
        }
        return texts;
    }
}
