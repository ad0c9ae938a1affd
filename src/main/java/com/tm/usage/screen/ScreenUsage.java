package com.tm.usage.screen;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tm.json.JsonObject;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.usage.facetime.UsageEventRecord;
import com.tm.util.DateUtils;
import com.tm.util.ListFilter;
import com.tm.y.grouping.GroupKey;
import com.tm.y.grouping.GroupType;
import com.tm.y.grouping.Grouper;
import com.tm.y.grouping.DayHourKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ScreenUsage {

    long lastScreenTs;

    public ScreenUsage() {
        lastScreenTs = AppPrefs.getScreenLastTrigger(SystemStats.getCurrentTimeMillis());
    }

    public boolean appendScreenUsage(StringBuilder reportBuilder) {
        if (ServiceRegistry.getSdkVersion() < 28) {
            return false;
        }

        long nowTs = SystemStats.getCurrentTimeMillis();

        List<ScreenSession> sessions = pairScreenSessions(filterScreenEvents(ServiceRegistry.getUsageStats().queryUsageEvents(lastScreenTs, nowTs)));

        Grouper<ScreenSession> aggregator = new Grouper<>(new Grouper.KeyProvider<ScreenSession>() {
            @Override
            public GroupKey getKey(ScreenSession value) {
                return new DayHourKey(value.start);
            }

            @Override
            public GroupType getType() {
                return GroupType.DAY_HOUR;
            }
        });

        aggregator.addAll(sessions);

        JsonObject screen = new JsonObject()
                .put("version", 1L)
                .put("startTs", DateUtils.formatTimeWithOffset(lastScreenTs))
                .put("endTs", DateUtils.formatTimeWithOffset(nowTs))
                .put("aggregates", buildAggregates(
                        aggregator.getKeyProvider().getType(),
                        aggregator.getGroups())
                );

        reportBuilder.append(new JsonObject().put("screenusage", screen).toString());
        updateLastScreenTs(nowTs);
        return true;
    }

    private JsonObject buildAggregates(final GroupType type, final HashMap<GroupKey, List<ScreenSession>> data) {
        JsonObject jsonObject = new JsonObject().put("type", type.getValue());

        for(GroupKey entry: data.keySet()) {
            List<ScreenSession> sessions = data.get(entry);
            jsonObject.put("entry",
                    new JsonObject()
                            .put("key", entry)
                            .put("cnt", sessions.size())
                            .put("dur", totalDuration(sessions))
            );
        }
        return jsonObject;
    }

    static long totalDuration(List<ScreenSession> sessions) {
        long duration = 0;
        if (sessions == null) {
            return duration;
        }
        for(ScreenSession session: sessions) {
            duration += session.getDuration();
        }
        return duration;
    }

    private void updateLastScreenTs(long nowTs) {
        lastScreenTs = nowTs;
        AppPrefs.setScreenLastTrigger(nowTs);
    }


    static List<ScreenSession> pairScreenSessions(List<UsageEventRecord> usageEventRecords) {
        List<ScreenSession> screenSessions = new ArrayList<>();
        if (usageEventRecords == null) return screenSessions;

        List<UsageEventRecord> sortedList = sortByTime(usageEventRecords);

        long lastTime = 0;

        for (UsageEventRecord record: sortedList) {
            if (record.getEventType() == UsageEventRecord.EventType.SCREEN_INTERACTIVE) {
                lastTime = record.getTimeStamp();
            } else if (record.getEventType() == UsageEventRecord.EventType.SCREEN_NON_INTERACTIVE
                    &&
                    record.getTimeStamp() > lastTime
                    &&
                    lastTime > 0) {
                screenSessions.add(new ScreenSession(lastTime, record.getTimeStamp()));
                lastTime = 0;
            }
        }
        return screenSessions;
    }

    static List<UsageEventRecord> filterScreenEvents(List<UsageEventRecord> usageEventRecords) {
        if (usageEventRecords == null) return new ArrayList<>();

        List<UsageEventRecord.EventType> types = new ArrayList<>();
        types.add(UsageEventRecord.EventType.SCREEN_INTERACTIVE);
        types.add(UsageEventRecord.EventType.SCREEN_NON_INTERACTIVE);
        return ListFilter.filterByType(usageEventRecords, types);
    }

    static List<UsageEventRecord> sortByTime(List<UsageEventRecord> usageEventRecords) {
        if (usageEventRecords == null) return new ArrayList<>();
        // sort chronologically from old to new
        Collections.sort(usageEventRecords, new Comparator() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public int compare(Object o1, Object o2) {
                return Long.compare(((UsageEventRecord) o1).getTimeStamp(), ((UsageEventRecord) o2).getTimeStamp());
            }
        });

        return usageEventRecords;
    }
}
