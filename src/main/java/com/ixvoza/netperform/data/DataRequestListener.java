/*
 * Main-thread callback for NetPerformData's 30-day data-usage and call-duration requests.
 */
package com.ixvoza.netperform.data;

import android.support.annotation.MainThread;

import java.util.TreeMap;

public interface DataRequestListener {

    @MainThread
    void onRequestFinished(TreeMap<Long, Long> dataUsage );

}
