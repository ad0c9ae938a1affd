package com.tm.thread;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {

	/**
	 * Queue a runnable
	 *
	 * @param run The Runnable to schedule
	 * @return The Cancellable that allows to cancel the scheduled {@link Runnable}
	 */
	@NonNull
	public Cancellable schedule(@NonNull Runnable run) {
		// A zero delay still goes through the queue, so the runnable runs later, not inline.
		return schedule(run, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Queue a runnable after a delay
	 *
	 * @param run      The Runnable to schedule
	 * @param delay    The delay to wait before proceeding
	 * @param timeUnit The unit of the delay value
	 * @return The Cancellable that allows to cancel the scheduled {@link Runnable}
	 */
	@NonNull
	public abstract Cancellable schedule(@NonNull Runnable run, long delay, @NonNull TimeUnit timeUnit);

	/**
	 * Runs the runnable every interval until the returned Cancellable is cancelled.
	 */
	@NonNull
	public abstract Cancellable scheduleRepeating(@NonNull Runnable run, long interval, @NonNull TimeUnit timeUnit);

	@NonNull
	public abstract Handler getHandler();
}
