/*
 * Main-thread callback receiving one RATShare averaged over only the days that had data.
 */
package com.ixvoza.netperform.data;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

public interface RATShareAverageRequestListener {

    @MainThread
    void onRequestFinished(@NonNull final RATShare ratShare);
}
