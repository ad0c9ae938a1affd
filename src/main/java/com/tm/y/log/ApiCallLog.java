/*
 * Stores one API-call event as named attributes in a LogRecord and serializes them as a nested e
 * object; PerformanceTracer builds these with a duration before writing them to its log file.
 */
package com.tm.y.log;

import android.support.annotation.Nullable;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;

class ApiCallLog extends LogRecord implements JsonWritable {
    enum EventType {
        UNSPECIFIED("unspecified"),
        API_CALL("api");

        private String label;

        EventType(String label) {
            this.label = label;
        }

        /**
         * Matches labels case-insensitively; a null or unknown label falls back to UNSPECIFIED, so
         * getType does not return null.
         */
        static EventType fromLabel(String label) {
            EventType[] eventTypes = EventType.values();
            for (EventType eventType : eventTypes) {
                if (eventType.label.equalsIgnoreCase(label)) {
                    return eventType;
                }
            }
            return UNSPECIFIED;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    ApiCallLog(EventType type, long timestamp, String category, String message) {
        // Attributes live under dotted event keys; the type is stored as its label string and
        // rebuilt through fromLabel on read.
        put("event.type", type.label);
        put("event.timestamp", timestamp);
        put("event.category", category);
        put("event.message", message);
    }

    ApiCallLog(EventType type, long timestamp, String category, String message, long duration) {
        this(type, timestamp, category, message);
        put("event.duration", duration);
    }

    @Nullable
    public String getCategory() {
        return (String) get("event.category");
    }

    @Nullable
    public EventType getType() {
        return EventType.fromLabel((String) get("event.type"));
    }

    @Nullable
    public String getMessage() {
        return (String) get("event.message");
    }

    @Nullable
    public Long getTimestamp() {
        return (Long) get("event.timestamp");
    }

    @Nullable
    public Long getDuration() {
        return (Long) get("event.duration");
    }

    @Override
    public void writeTo(JsonObject sink) {
        // Timestamp and duration are unboxed here, so the record must have been built with the
        // duration constructor; the timestamp goes through the encoded-long writer while the other
        // values are put as they are.
        sink.put(
                "e",
                new JsonObject()
                        .putEncodedLong("event.timestamp", getTimestamp().longValue())
                        .put("event.category", getCategory())
                        .put("event.type", getType().toString())
                        .put("event.message", getMessage())
                        .put("event.duration", getDuration().longValue())
        );
    }
}
