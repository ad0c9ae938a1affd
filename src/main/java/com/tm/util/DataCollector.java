package com.tm.util;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * Interface for generic Data Collectors that
 * can be used for async processing with helpers
 */
public interface DataCollector {

    /**
     * Called off the main thread; process() and release() may block.
     */
    @WorkerThread
    void release() throws Exception;

    @WorkerThread
    void process(@NonNull DataHelper helper) throws Exception;

    /**
     * Called on the main thread, so it should return quickly.
     */
    @MainThread
    boolean isReady() throws Exception;

    String getName();
}
