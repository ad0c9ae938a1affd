package com.tm.thread;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;

import java.util.concurrent.TimeUnit;

/**
 * Implements Scheduler on one Android Handler, so every scheduled runnable runs on that handler's
 * looper thread. Each runnable is wrapped in a CancellableRunnable, which reports any Throwable
 * instead of letting it reach the looper. That wrapper is also the returned Cancellable. Repeating
 * tasks repost themselves after each run until cancelled.
 */
public final class HandlerExecutor extends Scheduler {

	private final Handler handler;

	HandlerExecutor(@NonNull Handler handler) {
		if (handler == null) {
			throw new NullPointerException("handler == null");
		}
		this.handler = handler;
	}

	@Override
	@NonNull
	public Cancellable schedule(@NonNull Runnable run, long delay, @NonNull TimeUnit unit) {
		if (run == null) {
			throw new NullPointerException("run == null");
		}
		if (unit == null) {
			throw new NullPointerException("unit == null");
		}
		CancellableRunnable task = new CancellableRunnable(handler, run);
		// The delay is converted to milliseconds; a zero delay still posts, so the runnable never
		// runs inline on the caller's thread.
		handler.postDelayed(task, unit.toMillis(delay));
		return task;
	}

	@Override
	@NonNull
	public Cancellable scheduleRepeating(@NonNull Runnable run, long interval, @NonNull TimeUnit unit) {
		if (run == null) {
			throw new NullPointerException("run == null");
		}
		if (unit == null) {
			throw new NullPointerException("unit == null");
		}
		RepeatingTask task = new RepeatingTask(handler, run, interval, unit);
		// The first run comes one interval after scheduling, not immediately.
		handler.postDelayed(task, unit.toMillis(interval));
		return task;
	}

	@NonNull
	@Override
	public Handler getHandler() {
		return handler;
	}

	public static HandlerExecutor create(Looper looper) {
		return new HandlerExecutor(new Handler(looper));
	}

	private static class CancellableRunnable implements Cancellable, Runnable {

		private final Handler handler;
		private final Runnable task;
		/**
		 * Volatile because cancel may be called from a thread other than the one running the task.
		 */
		private volatile boolean cancelled = false;

		CancellableRunnable(Handler handler, Runnable task) {
			this.handler = handler;
			this.task = task;
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}
			try {
				task.run();
			} catch (Throwable error) {
				TMCoreMediator.reportThrowable(error);
			}
		}

		@Override
		public void cancel() {
			// The flag also stops a run that was already taken off the queue, and it keeps a
			// repeating task from reposting.
			cancelled = true;
			handler.removeCallbacks(this);
		}
	}

	private static final class RepeatingTask extends CancellableRunnable {
		private final long period;
		private final TimeUnit unit;

		RepeatingTask(Handler handler, Runnable task, long period, TimeUnit unit) {
			super(handler, task);
			this.period = period;
			this.unit = unit;
		}

		/**
		 * The task reposts itself after every run unless it was cancelled, including runs that
		 * threw, because super.run catches all throwables.
		 */
		@Override
		public void run() {
			super.run();
			if (!super.cancelled) {
				reschedule();
			}
		}

		private void reschedule() {
			// Posted at the end of a run, so the time between starts is the interval plus the time
			// the run took.
			super.handler.postDelayed(this, unit.toMillis(period));
		}
	}

}
