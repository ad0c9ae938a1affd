/*
 * Records timed API calls as ApiCallLog entries written to a message file, capped at 1000, with
 * the running count mirrored in preferences through LogCounter. Every log method funnels into
 * logWithMessageAndEnd, which turns elapsed-realtime start and end into a wall-clock timestamp and
 * a duration; dump drains the file into text and resets the count. A static ReentrantLock guards
 * writing, counting and draining.
 */
package com.tm.y.log;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.config.FeatureFlags;
import com.tm.json.JsonObject;
import com.tm.monitor.TMCoreMediator;
import com.tm.util.MessageFileStore;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class PerformanceTracer {
    /**
     * -1 means the count has not yet been loaded from preferences; initCounter loads it on the
     * first append.
     */
    @VisibleForTesting
    static int logCount = -1;
    private static ReentrantLock lock = new ReentrantLock();
    @VisibleForTesting
    static LogCounter counter = new LogCounter();

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    private static boolean isEnabled() {
        FeatureFlags featureFlags = TMCoreMediator.getFeatureFlags();
        if (featureFlags == null) {
            return true;
        }
        return featureFlags.isLogServer();
    }

    public static synchronized void log(@NonNull String category, @NonNull String name, long startTime) {
        // Start and end are the same here, so the logged duration is 0.
        logWithMessageAndEnd(category, name, null, startTime, startTime);
    }

    public static synchronized void logWithEnd(@NonNull String category, @NonNull String name, long startTime, long endTime) {
        logWithMessageAndEnd(category, name, null, startTime, endTime);
    }

    public static synchronized void logWithMessage(@NonNull String category, @NonNull String name, @Nullable String details, long startTime) {
        logWithMessageAndEnd(category, name, details, startTime, startTime);
    }

    public static synchronized void logWithMessageAndEnd(@NonNull String category, @NonNull String name, @Nullable String details, long startTime, long endTime) {
        try {
            // Start and end are elapsed-realtime values. Example: start 5000, end 5300, now 6000
            // gives duration 300 and elapsed 1000, so the record is stamped with current wall time
            // minus 1000 ms; a start of 0 gives duration 0 and the current time.
            if (isEnabled()) {
                // duration = endTime - startTime
                long duration = (endTime > startTime && startTime > 0) ? (endTime - startTime) : 0;
                // elapsed = nowElapsedTime - startTime
                long elapsedTime = (startTime > 0) ? (elapsedRealtime() - startTime) : 0;
                // startTime' = currentTime() - elapsed
                long previousTimestamp = System.currentTimeMillis() - elapsedTime;
                // log message
                String message = name;
                if (details != null) {
                    // Details are joined to the name as name#details.
                    message += "#" + details;
                }

                ApiCallLog log = new ApiCallLog(
                        ApiCallLog.EventType.API_CALL,
                        previousTimestamp,
                        category,
                        message,
                        duration
                );

                append2(log);
            }
        } catch (Exception e) {
            // Failures are reported instead of being thrown to the caller.
            TMCoreMediator.reportError(e);
        }
    }

    private static void append2(ApiCallLog log) {
        if (log == null) {
            return;
        }
        initCounter();
        // Once 1000 logs are stored, new ones are dropped until dump resets the count.
        if (isFull()) {
            return;
        }
        try {
            lock.lock();
            write(log);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            lock.unlock();
        }
    }

    private static void initCounter() {
        if (logCount < 0) {
            logCount = counter.getLogCount();
        }
    }

    private static void write(ApiCallLog log) {
        serialize(log);
        // The count advances only after serialize returns and is saved to preferences on each
        // write.
        counter.setLogCount(++logCount);
    }

    static void reset() {
        try {
            // dump calls reset while already holding the lock; ReentrantLock allows this nested
            // acquire.
            lock.lock();
            logCount = 0;
            counter.setLogCount(logCount);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            lock.unlock();
        }
    }

    private static boolean isFull() {
        return logCount >= 1000;
    }

    private static void serialize(ApiCallLog log) {
        if (log == null) {
            return;
        }
        JsonObject tmp = new JsonObject();
        log.writeTo(tmp);

        final String recordKey = "apilogs";
        // The record is encoded under the apilogs key and written to the log file only when
        // encoding returns a record.
        byte[] record = MessageFileStore.encodeRecord(recordKey.getBytes(), tmp.toString().getBytes());
        if (record != null) {
            MessageFileStore.writeFile(record, "ro_logs.dat");
        }
    }

    public static void dump(StringBuilder sb) {
        try {
            lock.lock();
            // When logging is disabled and logs exist, the file is read but nothing is appended to
            // sb and the count is kept.
            if (!isEnabled() && (logCount > 0)) {
                MessageFileStore.readFile("ro_logs.dat");
                return;
            }
            final HashMap<String, ByteArrayOutputStream> recordMap = loadLogs();
            if ((recordMap != null) && (!recordMap.isEmpty())) {
                // The count is reset before the output is built, so new logs can be stored again.
                reset();

                Set<Map.Entry<String, ByteArrayOutputStream>> entries = recordMap.entrySet();
                sb.append("APILogs").append("{");
                // Output shape: APILogs{v{2}...}, with each decoded record stream appended in map
                // iteration order.
                sb.append("v{").append(2).append("}");
                for (Map.Entry<String, ByteArrayOutputStream> entry : entries) {
                    sb.append(entry.getValue());
                }
                sb.append("}");
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    private static HashMap<String, ByteArrayOutputStream> loadLogs() {
        byte[] content = MessageFileStore.readFile("ro_logs.dat");
        // A missing or empty file yields null, which dump treats as nothing to output.
        if ((content == null) || (content.length == 0)) {
            return null;
        }
        return MessageFileStore.decodeRecords(content);
    }
}
