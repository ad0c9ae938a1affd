/*
 * Holds one speed-test log entry (timestamp, message, extras) as record attributes and writes it
 * as a nested e object, passing the timestamp through the encoded-long writer.
 */
package com.tm.y.log;

import android.support.annotation.Nullable;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;

public class SpeedTestEvent extends LogRecord implements JsonWritable {

    public SpeedTestEvent(long timestamp, String message, String extras) {
        put("timestamp", timestamp);
        put("message", message);
        put("extras", extras);
    }

    @Nullable
    public Long getTimestamp() {
        return (Long) get("timestamp");
    }

    @Nullable
    public String getMessage() {
        return (String) get("message");
    }

    @Nullable
    public String getExtras() {
        return (String) get("extras");
    }

    @Override
    public void writeTo(JsonObject sink) {
        // getTimestamp is unboxed, which works because the constructor always stores a timestamp;
        // SpeedTestLog uses -1 to mark its capacity entry.
        sink.put(
                "e",
                new JsonObject()
                        .putEncodedLong("timestamp", getTimestamp().longValue())
                        .put("message", getMessage())
                        .put("extras", getExtras())
        );
    }
}
