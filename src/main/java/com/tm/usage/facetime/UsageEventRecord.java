package com.tm.usage.facetime;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.os.Build;

/**
 * One usage event read from UsageStatsManager.queryEvents. The platform Event is refilled by
 * getNextEvent, so its values are copied here.
 */
public class UsageEventRecord {

    /**
     * The event types the usage reports look at; every other platform type maps to UNKNOWN.
     */
    public enum EventType {
        UNKNOWN,
        USER_INTERACTION,
        SCREEN_INTERACTIVE,
        SCREEN_NON_INTERACTIVE;

        static EventType fromCode(int code) {
            switch (code) {
                case UsageEvents.Event.USER_INTERACTION:
                    return USER_INTERACTION;
                case UsageEvents.Event.SCREEN_INTERACTIVE:
                    return SCREEN_INTERACTIVE;
                case UsageEvents.Event.SCREEN_NON_INTERACTIVE:
                    return SCREEN_NON_INTERACTIVE;
                default:
                    return UNKNOWN;
            }
        }
    }

    private final EventType eventType;
    private final long timeStamp;
    private final String packageName;

    private UsageEventRecord(EventType eventType, long timeStamp, String packageName) {
        this.eventType = eventType;
        this.timeStamp = timeStamp;
        this.packageName = packageName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static UsageEventRecord from(UsageEvents.Event event) {
        return new UsageEventRecord(EventType.fromCode(event.getEventType()), event.getTimeStamp(), event.getPackageName());
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Wall-clock time in ms, as given by Event.getTimeStamp.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public String getPackageName() {
        return packageName;
    }
}
