package com.tm.json;

/**
 * Implemented by the objects that write themselves into a {@link JsonObject}.
 */
public interface JsonWritable {
    void writeTo(JsonObject json);
}
