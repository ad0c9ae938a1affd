package com.tm.monitor;

import android.os.Bundle;

/**
 * Simple holder class for an event and associated data to be handled
 * by the engine
 */
public class EngineEvent {

    EventType type;
    int code;
    Bundle data;

    public enum EventType {
        TIME_EVENT,
        REDIALING_EVENT
    }

    public EngineEvent(EventType type) {
        this.type = type;
        // The ordinal becomes Message.what and the rule type matched by findTask, so reordering
        // constants changes both.
        this.code = type.ordinal();
        this.data = null;
    }

    public EngineEvent(EventType type, Bundle data) {
        this.type = type;
        this.code = type.ordinal();
        this.data = data;
    }
}
