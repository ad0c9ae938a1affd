package com.tm.platform;

import android.os.SystemClock;

import com.tm.system.api.TimeProvider;

import java.util.Date;

/**
 * Each method passes through one platform time source with no conversion.
 */
public class Clock implements TimeProvider {

	@Override
	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public long getNanoTime() {
		return System.nanoTime();
	}

	@Override
	public long getUptimeMillis() {
		return SystemClock.uptimeMillis();
	}

	@Override
	public long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public Date getDate() {
		// Built from getCurrentTimeMillis, so changing that method also changes the date returned
		// here.
		return new Date(getCurrentTimeMillis());
	}
}
