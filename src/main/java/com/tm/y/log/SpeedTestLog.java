/*
 * Collects speed-test events up to a fixed capacity and serializes them under SpeedTestLog with
 * version 1.
 */
package com.tm.y.log;

import android.support.annotation.VisibleForTesting;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestLog implements JsonWritable {

    @VisibleForTesting
    List<SpeedTestEvent> entries = new ArrayList<>(715);

    public boolean add(SpeedTestEvent speedTestEvent) {
        // Example: the add that brings the size to 1099 also appends a marker event, making 1100;
        // every later add returns false and stores nothing.
        if (entries.size() < 1099) {
            entries.add(speedTestEvent);

            // mark that the capacity has been reached
            if (entries.size() == 1099) {
                entries.add(new SpeedTestEvent(-1, "SpeedTestLog", "Maximum log capacity reached [1100]"));
            }
            return true;
        }
        return false;
    }

    @Override
    public void writeTo(JsonObject sink) {
        sink.put(
                "SpeedTestLog",
                new JsonObject()
                        .put("v", 1L)
                        .writeAll(entries)
        );
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

}
