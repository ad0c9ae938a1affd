package com.tm.json;

import com.tm.util.DateUtils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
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
     * An array of the objects, each written by itself; a null collection is written as null.
     */
    public JsonObject put(String key, Collection<? extends JsonWritable> items) {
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
     * Each item writes its own entries into this object.
     */
    public JsonObject writeAll(List<? extends JsonWritable> items) {
        for (JsonWritable item : items) {
            item.writeTo(this);
        }
        return this;
    }

    /**
     * An array of plain values.
     */
    public JsonObject putList(String key, List<?> values) {
        return add(key, new JSONArray(values).toString());
    }

    /**
     * The values as one string, joined by the separator.
     */
    public JsonObject putJoined(String key, String separator, List<?> values) {
        return put(key, TextUtils.join(separator, values));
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
