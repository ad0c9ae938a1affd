/*
 * Records why a collector task stopped, the wall-clock time, and optional extra values, and writes
 * them as a nested JSON object under "irq". ofException builds an INNER_EXCEPTION result whose
 * extras are the error code as a string and the exception message.
 */
package com.tm.speedtest.collector;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;

import java.util.Arrays;

public class TaskResult2 implements JsonWritable {

    /**
     * Each code is the number that writeTo emits under "rsn".
     */
    public static enum StopReason {
        UNKNOWN(-1),
        DATA_LIMIT_REACHED(0),
        DURATION_LIMIT_REACHED(1),
        INNER_EXCEPTION(2);

        private int code;

        StopReason(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    private StopReason reason;
    private final long timestamp;
    private Object[] extras;

    public TaskResult2(StopReason reason) {
        this.reason = reason;
        // Wall-clock time at construction, written as an encoded long under "ts".
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Replaces any earlier extras with the varargs array as passed.
     */
    public TaskResult2 withExtras(Object... extras) {
        this.extras = extras;
        return this;
    }

    public static TaskResult2 ofException(int errorCode, Exception e) {
        return new TaskResult2(StopReason.INNER_EXCEPTION).withExtras(
                String.valueOf(errorCode), e.getMessage()
        );
    }

    @Override
    public void writeTo(JsonObject json) {
        JsonObject _json = new JsonObject()
                .put("rsn", reason.getCode())
                .putEncodedLong("ts", timestamp);

        // "ext" is omitted when there are no extras.
        if (extras != null && extras.length > 0) {
            _json.putList("ext", Arrays.asList(extras));
        }

        json.put("irq", _json);
    }
}
