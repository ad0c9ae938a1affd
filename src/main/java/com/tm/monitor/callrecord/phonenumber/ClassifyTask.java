/*
 * Classifies a map of CallLogEntry objects off the main thread and hands the result to a
 * CallLogTracker. doInBackground calls classify on every non-null entry of the first map passed to
 * execute and returns that same map. onPostExecute, which AsyncTask runs on the main thread
 * afterwards, reports the map only when it is non-null and non-empty.
 */
package com.tm.monitor.callrecord.phonenumber;

import android.os.AsyncTask;

import com.tm.callrecord.CallLogEntry;
import com.tm.callrecord.CallLogTracker;
import com.tm.util.Logger;

import java.util.HashMap;

public class ClassifyTask extends AsyncTask<HashMap<Long, CallLogEntry>, Integer, HashMap<Long, CallLogEntry>> {

    private final String TAG = "RO.PHONENUMBER.CLASSIFIER.AsyncTask";

    private final CallLogTracker consumer;

    public ClassifyTask(CallLogTracker consumer) {
        this.consumer = consumer;
    }

    @Override
    protected HashMap<Long, CallLogEntry> doInBackground(HashMap<Long, CallLogEntry>... callLogEntrys) {
        Logger.logInfo(TAG, "doInBackground");
        // Only the first varargs element is used; a null array or a null first map returns null,
        // which onPostExecute ignores.
        if (callLogEntrys != null && callLogEntrys[0] != null) {

            Logger.logInfo(TAG, "doInBackground - classify all CLEs");

            for (CallLogEntry callLogEntry : callLogEntrys[0].values()) {
                if (callLogEntry != null) {
                    callLogEntry.classify();
                }
            }
            return callLogEntrys[0];
        }
        return null;
    }

    @Override
    protected void onPostExecute(HashMap<Long, CallLogEntry> callLogEntry) {
        Logger.logInfo(TAG, "onPostExecute");
        if (callLogEntry != null && !callLogEntry.isEmpty()) {
            Logger.logInfo(TAG, "onPostExecute - CallLogTrace.append");
            consumer.report(callLogEntry);
        }
    }
}
