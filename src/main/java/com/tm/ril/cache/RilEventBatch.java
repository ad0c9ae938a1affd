/*
 * Holds the radio events that fell inside one session window and serialises them. Connect and
 * alerting entries are plain timestamp lists; disconnect and fail-cause entries map a timestamp to
 * a text cause. serialize writes, for each time list, its earliest timestamp and then every
 * timestamp, followed by each map entry as time, a pipe and the cause; appendTo wraps that text
 * and closes it with "}".
 */
package com.tm.ril.cache;

import android.support.annotation.NonNull;

import com.tm.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RilEventBatch {
    
    private ArrayList<Long> connectTimes;
    private ArrayList<Long> alertingTimes;
    private HashMap<Long, String> disconnectInfo;
    private HashMap<Long, String> failCauseInfo;
    
    /**
     * Keeps the given collections as they are, so later changes by the caller show up here.
     */
    RilEventBatch(ArrayList<Long> connect,
                  ArrayList<Long> alerting,
                  HashMap<Long, String> disconnectInfo,
                  HashMap<Long, String> failCauseInfo) {
        this.connectTimes = connect;
        this.alertingTimes = alerting;
        this.disconnectInfo = disconnectInfo;
        this.failCauseInfo = failCauseInfo;
    }
    
    public Long getEarliestConnectTime() {
        return findMinimum(connectTimes);
    }
    
    public Long getEarliestAlertingTime() {
        return findMinimum(alertingTimes);
    }
    
    /**
     * Returns -1 for an empty list, e.g. [500, 200, 900] gives 200 and [] gives -1; elements must
     * not be null, since the comparison unboxes them.
     */
    private Long findMinimum(@NonNull final List<Long> source) {
        if (!source.isEmpty()) {
            Long min = source.get(0);

            for (Long l : source) {
                if (l < min) {
                    min = l;
                }
            }
            return min;
    }
        return -1L;
    }

    public void appendTo(StringBuilder log) {
        // The closing brace ends this batch's section in the combined log.
        log.append("").append(serialize()).append("}");
}

    private String serialize() {
        Long millis;
        StringBuilder serialized = new StringBuilder();

        millis = getEarliestConnectTime();
        // -1 is the empty-list marker from findMinimum, so an empty list writes nothing at all,
        // not even the earliest entry.
        if (millis != null && millis != -1L) {
            serialized.append("")
                    .append(DateUtils.formatTimeWithOffset(millis)).append("}");

            // The earliest time is written again as part of the full list, so it appears twice.
            for (Long connectTime : connectTimes) {
                if (connectTime != null) {
                    serialized.append("")
                            .append(DateUtils.formatTimeWithOffset(connectTime)).append("}");
                }
            }
        }

        millis = getEarliestAlertingTime();
        if (millis != null && millis != -1L) {
            serialized.append("")
                    .append(DateUtils.formatTimeWithOffset(millis)).append("}");

            for (Long alertTime : alertingTimes) {
                if (alertTime != null) {
                    serialized.append("")
                            .append(DateUtils.formatTimeWithOffset(alertTime)).append("}");
                }
            }
        }

        // A null map is skipped, unlike the time lists, which findMinimum requires to be non-null.
        if (disconnectInfo != null && !disconnectInfo.isEmpty()) {
            for (Map.Entry<Long, String> entry : disconnectInfo.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    serialized.append("")
                            .append(DateUtils.formatTimeWithOffset(entry.getKey()))
                            .append("|")
                            .append(entry.getValue().replace("{", "").replace("}", ""))
                            .append("}");
                }
            }
        }

        if (failCauseInfo != null && !failCauseInfo.isEmpty()) {
            // HashMap iteration order is unspecified, so entries are not written in time order.
            for (Map.Entry<Long, String> entry : failCauseInfo.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    serialized.append("")
                            .append(DateUtils.formatTimeWithOffset(entry.getKey()))
                            .append("|")
                            .append(entry.getValue().replace("{", "").replace("}", ""))
                            .append("}");
                }
            }
        }
        return serialized.toString();
    }
}
