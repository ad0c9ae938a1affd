/*
 * Base for log events: holds attributes by name in insertion order and returns null for a missing
 * or null name.
 */
package com.tm.y.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

class LogRecord {
    private Map<String, Object> attributes = new LinkedHashMap<>();

    protected void put(@NonNull String attributeName, @NonNull Object attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    @Nullable
    protected Object get(String attributeName) {
        return (attributeName != null) ? attributes.get(attributeName) : null;
    }
}
