package com.tm.thread;

import android.os.Build;
import android.os.Message;

import com.tm.netstate.SystemStats;

/**
 * A LooperThread that feeds a ThreadStats: a sent message counts as blocked when the queue is not
 * idle, and each dispatch adds its run time.
 */
public class ProfilingHandler extends LooperThread {

	private final ThreadStats profiler;

	ProfilingHandler(String name) {
		super(name);
		profiler = new ThreadStats(name);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		checkQueueIdle();
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	private void checkQueueIdle() {
		// MessageQueue.isIdle exists only from API 23, so older devices never record blocked
		// messages.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (!getLooper().getQueue().isIdle()) {
			profiler.recordBlocked();
		}
	}

	@Override
	public void dispatchMessage(Message msg) {
		long tsStart = SystemStats.getCurrentTimeMillis();
		super.dispatchMessage(msg);
		profiler.recordRun(tsStart, SystemStats.getCurrentTimeMillis());
	}

	public ThreadStats getProfiler() {
		return profiler;
	}

}
