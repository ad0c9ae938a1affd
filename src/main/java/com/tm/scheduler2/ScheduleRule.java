/*
 * Recurrence and timing parameters parsed from a task's "task_rule" object, each defaulting to 0
 * when its key is missing. The constructor lets a JSONException escape, so a non-numeric value
 * aborts the whole rule, and Task.parse then reports it.
 */
package com.tm.scheduler2;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleRule extends BaseTask {
    public int recurrence;
    public int intervalSec;
    public int hourStart;
    public int timeDelayMin;
    public int eventCount;
    public int redialMinDurSec;
    public int redialMaxDurSec;
    public int redialTimespanSec;
    public int timeDelayMinAlt;
    public int hourEnd;

    public ScheduleRule(JSONObject json) throws JSONException {
        super(json);

        this.hourStart = json.has("hour_of_day_start") ? json.getInt("hour_of_day_start") : 0;
        this.hourEnd = json.has("hour_of_day_end") ? json.getInt("hour_of_day_end") : 0;
        this.recurrence = json.has("recurrency") ? json.getInt("recurrency") : 0;
        this.timeDelayMin = json.has("time_delay_min") ? json.getInt("time_delay_min") : 0;
        this.eventCount = json.has("num_of_events") ? json.getInt("num_of_events") : 0;
        this.intervalSec = json.has("interval_sec") ? json.getInt("interval_sec") : 0;

        // These three values come in seconds and are stored without conversion.
        this.redialMinDurSec = json.has("redial_call_min_dur_sec") ? json.getInt("redial_call_min_dur_sec") : 0;
        this.redialMaxDurSec = json.has("redial_call_max_dur_sec") ? json.getInt("redial_call_max_dur_sec") : 0;
        this.redialTimespanSec = json.has("redial_call_timespan_sec") ? json.getInt("redial_call_timespan_sec") : 0;

        // Reads the same "time_delay_min" key, so right after construction this equals
        // timeDelayMin.
        this.timeDelayMinAlt = json.has("time_delay_min") ? json.getInt("time_delay_min") : 0;
    }
}
