package com.tm.usage.cache;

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
import com.tm.y.grouping.PackageDayHourKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUsage {

    long lastReportTs;

    public NotificationUsage() {
        lastReportTs = AppPrefs.getNotificationLastTrigger(SystemStats.getCurrentTimeMillis());
    }

    public boolean appendNotificationUsage(StringBuilder reportBuilder) {
        if (ServiceRegistry.getSdkVersion() < 23){
            return false;
        }

        long nowTs = SystemStats.getCurrentTimeMillis();

        List<PackageEvent> pkgEvents = extractEvents(ServiceRegistry.getUsageStats().queryUsageEvents(lastReportTs, nowTs));

        Grouper<PackageEvent> aggregator = new Grouper<>(new Grouper.KeyProvider<PackageEvent>() {
            @Override
            public GroupKey getKey(PackageEvent value) {
                return new PackageDayHourKey(value.packageName, value.timestamp);
            }

            @Override
            public GroupType getType() {
                return GroupType.PACKAGE_DAY_HOUR;
            }
        });

        aggregator.addAll(pkgEvents);

        JsonObject notification = new JsonObject()
                .put("version", 1L)
                .put("startTs", DateUtils.formatTimeWithOffset(lastReportTs))
                .put("endTs", DateUtils.formatTimeWithOffset(nowTs))
                .put("aggregates", buildAggregates(
                        aggregator.getKeyProvider().getType(),
                        aggregator.getGroups()));

        reportBuilder.append(new JsonObject().put("Notifications", notification).toString());
        updateLastReportTs(nowTs);
        return true;
    }

    private JsonObject buildAggregates(final GroupType type, final HashMap<GroupKey, List<PackageEvent>> data) {
        JsonObject jsonObject = new JsonObject().put("type", type.getValue());
        for(GroupKey entry: data.keySet()) {
            jsonObject.put("entry", new JsonObject().put("key", entry).put("cnt", data.get(entry).size()));
        }
        return jsonObject;
    }

    private void updateLastReportTs(long nowTs) {
        lastReportTs = nowTs;
        AppPrefs.setNotificationLastTrigger(nowTs);
    }

    static List<PackageEvent> extractEvents(List<UsageEventRecord> usageEventRecords) {
        List<PackageEvent> packageEvents = new ArrayList<>();
        if (usageEventRecords == null) return packageEvents;

        List<UsageEventRecord.EventType> types = new ArrayList<>();
        types.add(UsageEventRecord.EventType.USER_INTERACTION);
        List<UsageEventRecord> filteredList = ListFilter.filterByType(usageEventRecords, types);

        long lastTime = 0;
        String lastPackage = "";
        for(UsageEventRecord record: filteredList) {
            if ((record.getTimeStamp() - lastTime) > 2000 || !lastPackage.equals(record.getPackageName())) {
                packageEvents.add(new PackageEvent(record.getTimeStamp(), record.getPackageName()));
                lastTime = record.getTimeStamp();
                lastPackage = record.getPackageName();
            }
        }
        return packageEvents;
    }
}
