/*
 * Main-thread callback receiving one RATShare per day from requestRATSharePerDay, in an ascending
 * timestamp-keyed TreeMap.
 */
package com.ixvoza.netperform.data;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.TreeMap;

public interface RATShareRequestListener {

    @MainThread
    void onRequestFinished(@NonNull final TreeMap<Long, RATShare> ratShareHistory);
}
