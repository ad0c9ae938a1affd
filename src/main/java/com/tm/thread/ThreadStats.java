package com.tm.thread;

import android.support.annotation.VisibleForTesting;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.netstate.SystemStats;

/**
 * Counts runs, blocked enqueues and total run time for one thread, and writes them as JSON for the
 * span since tsStart.
 */
public class ThreadStats implements JsonWritable {

	@VisibleForTesting
	int runCount;
	@VisibleForTesting
	int blockedCount;
	@VisibleForTesting
	long computationTimeMs;
	private final String name;
	private long tsStart;

	ThreadStats(String name) {
		this(SystemStats.getCurrentTimeMillis(), name);
	}

	ThreadStats(long tsStart, String name) {
		this.tsStart = tsStart;
		this.name = name;
	}

	synchronized void recordRun(long tsStart, long tsEnd) {
		// A negative span, as when the clock goes back, is dropped without being counted.
		if (tsEnd < tsStart) {
			return;
		}
		runCount++;
		computationTimeMs += (tsEnd - tsStart);
	}

	synchronized void recordBlocked() {
		blockedCount++;
	}

	@Override
	public synchronized void writeTo(JsonObject target) {
		target.put("name", name)
				.put("runnableCount", runCount)
				.put("computationTimeMs", computationTimeMs)
				.put("blockedCount", blockedCount)
				.putEncodedLong("tsStart", tsStart)
				.putEncodedLong("tsEnd", SystemStats.getCurrentTimeMillis());
		// Only tsStart is reset, so the next report's span starts now while the counters keep
		// accumulating: 5 runs before this report and 3 after make the next report show 8.
		resetStart();
	}

	private void resetStart() {
		tsStart = SystemStats.getCurrentTimeMillis();
	}
}
