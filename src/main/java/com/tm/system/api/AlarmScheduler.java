package com.tm.system.api;

import android.app.PendingIntent;

/**
 * setRepeatingAlarm takes neither an alarm type nor a start time, so the implementation decides
 * both and only the interval is caller-controlled.
 */
public interface AlarmScheduler {

    /**
     * Set an Alarm at a specific time.
     *
     * @param type the type of Alarm, as defined by {@link android.app.AlarmManager}
     * @param time the time point
     * @param operation the PendingIntent operation which is scheduled as Alarm
     */
    void setAlarm(int type, long time, PendingIntent operation);

    /**
     * Cancel an Alarm with an assigned PendingIntent operation.
     *
     * @param operation the PendingIntent operation
     */
    void cancelAlarm(PendingIntent operation);

    /**
     * Set a periodic (repeating) Alarm with an interval.
     *
     * @param operation the PendingIntent operation which is scheduled as Alarm
     * @param interval the time interval till next Alarm
     */
    void setRepeatingAlarm(PendingIntent operation, long interval);
}
