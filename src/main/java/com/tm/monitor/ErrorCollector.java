/*
 * Counts exceptions by the first stack frame whose class lies in one of the listed package
 * prefixes, keeps at most ten distinct locations, and turns them into one JSON event. recordError
 * fills the map under the static LOCK. flushTo serializes the map through writeTo, appends it to
 * the caller's buffer and clears it, so each stored location is reported once per flush.
 */
package com.tm.monitor;

import android.util.Base64;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.netstate.SystemStats;
import com.tm.util.Logger;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class ErrorCollector implements JsonWritable {

    /**
     * Limit on distinct locations held between two flushes.
     */
    private static final int MAX_ENTRIES = 10;
    private static final String[] includedPackages = {
            "com.tm.",
            "com.ixvoza.netperform."
    };

    private static final Object LOCK = new Object();

    /**
     * Maps each location id to an entry whose key is the exception text captured first at that
     * location and whose value holds its count and last time.
     */
    private final HashMap<String, Map.Entry<String, ErrorStats>> errors =
            new HashMap<>(MAX_ENTRIES);
    /**
     * True whenever the runtime simple class name differs from the literal; it selects the outer
     * key that flushTo writes under.
     */
    private boolean isObfuscated = !this.getClass().getSimpleName().equals("TMErrors");

    private class ErrorStats implements JsonWritable {
        /**
         * Starts at zero and is incremented before the entry is first stored, so a stored location
         * reports at least 1.
         */
        int count = 0;
        long lastTime = SystemStats.getCurrentTimeMillis();

        public void increment() {
            count++;
            lastTime = SystemStats.getCurrentTimeMillis();
        }

        @Override
        public void writeTo(JsonObject json) {
            json.put("cnt", count).putEncodedLong("dt", lastTime);
        }
    }

    ErrorCollector() {
    }

    public void recordError(Exception e) {
        Logger.reportException("RO.TMErrors", e);

        try {
            synchronized (LOCK) {
            // Size is read once before the scan, so once ten locations are stored the method
            // returns without counting anything, repeats of a stored location included, until
            // flushTo clears the map.
            int entryCount = errors.size();
            StackTraceElement[] trace = e.getStackTrace();
            if (trace == null) {
                return;
            }

            // Frames are checked from the innermost outward; only the first tracked frame is
            // counted, and the loop breaks after it.
            for (StackTraceElement elem : trace) {
                String className = elem.getClassName();
                if (className != null && isTrackedClass(className)) {

                    Map.Entry<String, ErrorStats> map = null;
                    ErrorStats stats;
                    // Example id: Foo.java#com.tm.x.Foo#run#java.io.IOException#42, so the same
                    // exception type thrown from another line counts as a separate location.
                    String id = elem.getFileName() + "#" + className + "#" + elem.getMethodName()
                            + "#" + e.getClass().getName() + "#" + elem.getLineNumber();

                    String msg = e.toString();
                    map = errors.get(id);
                    if (map != null) {
                        stats = map.getValue();
                    } else {
                        stats = new ErrorStats();
                    }

                    if (entryCount >= MAX_ENTRIES)
                        return;

                    stats.increment();

                    if (map != null) {
                        // An existing entry keeps the message captured the first time; only its
                        // stats change.
                        map.setValue(stats);
                    } else {
                        map = new AbstractMap.SimpleEntry<>(msg, stats);
                    }
                    synchronized (LOCK) {
                        errors.put(id, map);
                    }
                    break;
                }
            }
            }
        } catch (Exception excp) {
            Logger.reportExceptionDetailed("TMErrors", excp, "Could not collect error: ");
        }
    }

    private boolean isTrackedClass(String className) {
        for (String includedPackage : includedPackages) {
            if (className.contains(includedPackage)) {
                return true;
            }
        }

        return false;
    }

    public void flushTo(StringBuilder target) {
        synchronized (LOCK) {
            if (errors.size() > 0) {
                JsonObject collector = new JsonObject();
                writeTo(collector);

                String key = isObfuscated ? "exception_obfuscated" : "exception";
                JsonObject event = new JsonObject();
                event.put(key, collector);
                target.append(event.toString());

                // Clearing after the append resets both the counts and the ten-location limit for
                // the next period.
                errors.clear();
            }
        }
    }

    @Override
    public void writeTo(JsonObject json) {

        json.put("v", 4L);

        for (Map.Entry<String, Map.Entry<String, ErrorStats>> item : errors.entrySet()) {

            JsonObject err = new JsonObject();
            // Location and message are Base64-encoded without line breaks from their bytes in the
            // platform default charset.
            err.put("loc", Base64.encodeToString(item.getKey().getBytes(), Base64.NO_WRAP));

            Map.Entry<String, ErrorStats> value = item.getValue();
            err.put("msg", Base64.encodeToString(value.getKey().getBytes(), Base64.NO_WRAP));
            value.getValue().writeTo(err);

            json.put("e", err);
        }
    }
}
