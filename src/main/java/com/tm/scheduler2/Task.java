/*
 * Parses one scheduled task from JSON at construction. Minute-based values become milliseconds,
 * and ScheduleRule and NotificationTask objects are built when their keys exist. Parsing stops at
 * the first exception, which is reported, so later fields keep their defaults. The private state
 * marks activation: activate sets it to 1 and stores the task through the core task scheduler,
 * while setState changes it without storing.
 */
package com.tm.scheduler2;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONObject;

public class Task {

    public String id;
    public String name;
    public long startTime;
    public long endTime;
    public int txIntervalMs;
    public String url;
    public boolean hasTxInterval;
    JSONObject json;
    private int state;
    public boolean hasTaskRule;
    public ScheduleRule rule;
    public boolean hasTaskAction;
    public NotificationTask taskAction;
    String ratType;

    boolean hasLocation;
    double centerLat;
    double centerLon;
    double radiusLat;
    double radiusLon;

    public Task(JSONObject jsonData) {
        json = jsonData;
        parse();
    }

    private void parse() {

        try {
            hasTxInterval = json.has("tx_interval_min");
            // Converts minutes to milliseconds in int arithmetic: 5 gives 300000, but more than
            // 35791 minutes overflows.
            txIntervalMs = hasTxInterval ? json.getInt("tx_interval_min") : 0;
            txIntervalMs *= 60000;
            startTime = json.has("start_long") ? json.getLong("start_long") : 0;
            long duration = json.has("dur_min") ? json.getLong("dur_min") : 0;
            // End time is start plus duration. With start 1000 and dur_min 2 it is 1000 + 120000 =
            // 121000; without a duration it equals the start.
            endTime = startTime + duration * 60000L;
            ratType = json.has("rattype") ? json.getString("rattype") : "";
            name = json.has("name") ? json.getString("name") : "";
            // url is filled from the "type" key.
            url = json.has("type") ? json.getString("type") : "";
            id = json.has("id") ? json.getString("id") : "";
            hasTaskRule = json.has("task_rule");
            if (hasTaskRule) {
                rule = new ScheduleRule(json.getJSONObject("task_rule"));
            }
            hasTaskAction = json.has("task_action");
            if (hasTaskAction) {
                taskAction = new NotificationTask(json.getJSONObject("task_action"));
            }
            // Coordinates are taken only when all four keys are present. optDouble then gives -1
            // for any value that is not a number.
            hasLocation = json.has("center_lat") && json.has("center_lon") && json.has("radius_lat") && json.has("radius_lon");
            if (hasLocation) {
                centerLat = json.optDouble("center_lat", -1);
                centerLon = json.optDouble("center_lon", -1);
                radiusLat = json.optDouble("radius_lat", -1);
                radiusLon = json.optDouble("radius_lon", -1);
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    // state 1 marks an active task
    public boolean isActive() {
        return state == 1;
    }

    public void activate() {
        state = 1;
        TMCoreMediator.getInstance().getTaskScheduler().storeTask(this);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getId() {
        return id;
    }
}
