package com.tm.util;

import android.support.annotation.Nullable;

import com.tm.monitor.TraceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class stores {@link TraceSource} objects by their tag; only the first one per tag is kept.
 *
 */
public class MessageStore {
    private Map<String, TraceSource> entries = new HashMap<>();

    public synchronized void add(TraceSource message) {
        // A null message, tag or header throws instead of being ignored.
        if (message != null && message.getTraceTag() != null && message.getTraceVersion() != null) {
            this.putEntry(message.getTraceTag(), message);
        } else {
            throw new NullPointerException("Supplied message must be non-null and provide non-null tag and header!");
        }
    }

    private void putEntry(String tag, TraceSource message) {
        // The first message per tag wins; later ones with the same tag are dropped without notice.
        if (! entries.containsKey(tag)) {
            entries.put(tag, message);
        }
    }

    /**
     * Return header which is associated with the provided message tag or empty string.
     *
     * @param tag the message id, which is used to identify the message info
     * @return the associated header or empty string, if tag is not known
     */
    public synchronized String getHeader(String tag) {
        // An unknown tag gives "", not null.
        return entries.containsKey(tag) ? entries.get(tag).getTraceVersion() : "";
    }

    /**
     * Return message info which is associated with the provided message tag or null.
     *
     * @param tag the message id, which is used to identify the message info
     * @return the associated message info or null, if tag is not known
     */
    @Nullable
    public synchronized TraceSource.TraceBuilder getMessageInfo(String tag) {
        return entries.containsKey(tag) ? entries.get(tag).getBuilder() : null;
    }

    public synchronized List<TraceSource> getAll() {
        // Returns a snapshot, so changing it does not affect the store. The order is unspecified
        // because the store is a HashMap.
        return new ArrayList<>(entries.values());
    }
}
