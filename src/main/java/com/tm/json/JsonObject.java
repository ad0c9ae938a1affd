package com.tm.json;

import com.tm.util.DateUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered JSON object writer. A key put several times is written several times, so repeated
 * entries (one per error, one per usage record) all reach the report.
 */
public class JsonObject {

    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    private JsonObject add(String key, String jsonValue) {
        keys.add(key);
        values.add(jsonValue);
        return this;
    }

    public JsonObject put(String key, String value) {
        return add(key, JSONObject.quote(value));
    }

    public JsonObject put(String key, long value) {
        return add(key, String.valueOf(value));
    }

    public JsonObject put(String key, int value) {
        return add(key, String.valueOf(value));
    }

    public JsonObject put(String key, boolean value) {
        return add(key, String.valueOf(value));
    }

    public JsonObject put(String key, JsonObject value) {
        return add(key, String.valueOf(value));
    }

    public JsonObject put(String key, JsonWritable value) {
        JsonObject nested = new JsonObject();
        value.writeTo(nested);
        return put(key, nested);
    }

    /**
     * The items as an array of objects; a null list is written as null.
     */
    public JsonObject put(String key, List<? extends JsonWritable> items) {
        if (items == null) {
            return add(key, "null");
        }
        StringBuilder array = new StringBuilder("[");
        for (JsonWritable item : items) {
            JsonObject nested = new JsonObject();
            item.writeTo(nested);
            array.append(array.length() > 1 ? "," : "").append(nested);
        }
        return add(key, array.append(']').toString());
    }

    /**
     * A timestamp in the report's time format: hex milliseconds, '#', hex zone offset.
     */
    public JsonObject putEncodedLong(String key, long value) {
        return put(key, DateUtils.formatTimeWithOffset(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(JSONObject.quote(keys.get(i))).append(':').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
