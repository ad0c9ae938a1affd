/*
 * Reads app usage statistics and usage events from UsageStatsManager, which is fetched lazily and
 * only on LOLLIPOP and later. queryUsageStats passes the platform list through, and
 * queryUsageEvents drains the event cursor into UsageEventRecord objects. Both return an empty
 * list when the manager is unavailable.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tm.system.api.UsageStatsProvider;
import com.tm.usage.facetime.UsageEventRecord;

import java.util.ArrayList;
import java.util.List;

public class UsageStatsHelper implements UsageStatsProvider {

	private Context context;
	private UsageStatsManager usageStatsManager;

	UsageStatsHelper(Context context) {
		this.context = context;
	}


	@SuppressLint("WrongConstant")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private UsageStatsManager getUsageStatsManager() {
		// The SDK test keeps the lookup from running below LOLLIPOP; there the field stays null
		// and both queries return empty lists.
		if (usageStatsManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		}
		return usageStatsManager;
	}

	@NonNull
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime) {
		return getUsageStatsManager() != null ? getUsageStatsManager().queryUsageStats(intervalType, beginTime, endTime) : new ArrayList<UsageStats>();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public List<UsageEventRecord> queryUsageEvents(long beginTime, long endTime) {
		final List<UsageEventRecord> events = new ArrayList<>();
		if (getUsageStatsManager() != null) {
			final UsageEvents eventResults = getUsageStatsManager().queryEvents(beginTime, endTime);
			if (eventResults != null) {
				while (eventResults.hasNextEvent()) {
					// A fresh Event is allocated on each pass because getNextEvent fills the given
					// object in place, so no two records are built from the same object.
					UsageEvents.Event next = new UsageEvents.Event();
					// An event the cursor does not fill is skipped rather than added.
					if (eventResults.getNextEvent(next)) {
						events.add(UsageEventRecord.from(next));
					}
				}
			}
		}
		return events;
	}
}
