package com.tm.platform;

import android.os.SystemClock;

import com.tm.system.api.TimeProvider;

import java.util.Date;

/**
 * Each method passes through one platform time source with no conversion.
 */
public class Clock implements TimeProvider {

	@Override
	public long getElapsedRealtime() {
		return System.currentTimeMillis();
	}

	@Override
	public long getBootTime() {
		return System.nanoTime();
	}

	@Override
	public long getWallClock() {
		return SystemClock.uptimeMillis();
	}

	@Override
	public long getUptime() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public Date getDate() {
		// Built from getElapsedRealtime, so changing that method also changes the date returned
		// here.
		return new Date(getElapsedRealtime());
	}
}
