package com.tm.util;

import android.support.annotation.VisibleForTesting;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.thread.ThreadPools;
import com.tm.traffic.trace.AppDataCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * responsible for serialization of wrapped objects
 */
public class DbSerializer {

    /**
     * Static fields below are shared by every instance, so the lock and the interval apply
     * process-wide.
     */
    private static final String TAG = "NP.DBSerializer";
    private List<DataCollector> messages = new ArrayList<>();
    private final DataHelper dataHelper;
    private final AppDataCollector callback;

    /*
     * This lock is used to prevent simultaneous execution of the serialization thread
     */
    @VisibleForTesting
    final static Semaphore serializationLock = new Semaphore(1);

    public DbSerializer(DataHelper dataHelper, AppDataCollector callback) {
        this.dataHelper = dataHelper;
        this.callback = callback;
    }

    /**
     * Null until the first nextInterval call, so the first call in the process returns 120,000 ms
     * and every later call 900,000 ms.
     */
    private static Long interval = null;

    /**
     * Returns the interval until the next execution of the serializer. The first call yields
     * the short interval, every following call the long one.
     *
     * @return number of milliseconds until the next execution of the serializer
     */
    public static long nextInterval() {
        boolean isShortInterval = interval == null;
        if (isShortInterval) {
            interval = 2 * 60 * 1000L; // the shortest interval is 2 minutes
        } else {
            interval = 15 * 60 * 1000L; // otherwise use 15 minutes
        }
        return interval;
    }

    /**
     * Null messages are ignored and return false. The same message added twice is kept twice.
     */
    public boolean addMessage(DataCollector message) {
        boolean isAppended = false;
        if (message != null) {
            isAppended = messages.add(message);
        }
        return isAppended;
    }

    /**
     * Carries the serialization asynchronously unless another thread
     * holds the serialization lock.
     *
     * @return true on success
     */
    public boolean startSerialization() {
        boolean serializationStarted = false;
        // tryAcquire never blocks. The permit is given back only in SerializeTask.run's finally
        // block, so at most one serialization runs at a time across all instances.
        if (serializationLock.tryAcquire()) {
            // The task gets a new list, so messages added after this point are not part of the
            // running task.
            List<DataCollector> serializable = filterSerializable();
            ThreadPools.getIoExecutor().schedule(new SerializeTask(serializable));
            serializationStarted = true;
        } else {
            // When a serialization is already running, the queued messages are dropped, not kept
            // for the next attempt.
            messages.clear();
        }
        return serializationStarted;
    }

    /**
     * Filter out all {@link DataCollector}s which should
     * not be serialized to the database.
     *
     * @return list of serializable objects
     */
    private List<DataCollector> filterSerializable() {
        List<DataCollector> serializable = new ArrayList<>();
        for (DataCollector message : messages) {
            if (canSerialize(message)) {
                serializable.add(message);
            }
        }
        return serializable;
    }

    /**
     * A message whose isReady throws is reported and left out; the remaining messages are still
     * checked.
     */
    private boolean canSerialize(DataCollector message) {
        boolean canSerialize = false;
        try {
            canSerialize = message.isReady();
        } catch (Exception ex) {
            logError(ex);
        }
        return canSerialize;
    }

    private class SerializeTask implements Runnable {

        private List<DataCollector> messages;

        SerializeTask(List<DataCollector> messages) {
            this.messages = messages;
        }

        @Override
        public void run() {
            try {
                long timeStart = SystemStats.getNanoTime();
                boolean success = true;
                // Without a writable helper, no message is processed or released, and the callback
                // still gets success=false.
                if (dataHelper != null && dataHelper.isWritable()) {
                    /**
                     * Entering this block, the serialization lock is held by this thread!
                     */
                    Logger.logTrace(TAG, "start serialization thread => dump to db");
                    for (DataCollector message : messages) {
                        Logger.logTrace(TAG, "start serialize: " + message.getName());
                        // process and release each catch their own exceptions, so one failing
                        // message neither stops the loop nor skips its own release.
                        storeMessage(message);
                        flushMessage(message);
                        Logger.logTrace(TAG, "end serialize: " + message.getName());
                    }
                    Logger.logTrace(TAG, "finished serialization to database");
                } else {
                    Logger.reportExceptionDetailed(TAG, new Exception("DataHelper null or not ready!"), "Cannot serialize to database.");
                    success = false;
                }
                // The elapsed difference is divided by one million, e.g. 250,000,000 becomes 250.
                callback.setFlag((int) ((SystemStats.getNanoTime() - timeStart) / 1E06), success);
                Logger.logTrace(TAG, "stop serialization thread");
            } finally {
                // The release runs even when the loop or the callback throws, so the next
                // startSerialization can acquire the lock.
                serializationLock.release();
            }
        }

        private void flushMessage(DataCollector message) {
            try {
                message.release();
            } catch (Exception ex) {
                logError(ex);
            }
        }

        private void storeMessage(DataCollector message) {
            try {
                message.process(dataHelper);
            } catch (Exception ex) {
                logError(ex);
            }
        }

    }

    private void logError(Exception ex) {
        TMCoreMediator.reportError(ex);
        Logger.reportException(TAG, ex);
    }
}
