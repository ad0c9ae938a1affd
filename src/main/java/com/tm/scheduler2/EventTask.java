/*
 * Task with started, finished and duration fields, which parsing leaves at false and 0.
 */
package com.tm.scheduler2;

import org.json.JSONObject;

public class EventTask extends Task {

    public boolean started;
    public boolean finished;

    public long duration;

    public EventTask(JSONObject jsonData) {
        super(jsonData);
    }
}
