package com.tm.thread;

import android.os.Looper;
import android.support.annotation.VisibleForTesting;

/**
 * Hands out three lazily created shared schedulers: one on the main looper, and one each for
 * computation and IO on their own profiled threads. Each getter creates its scheduler under the
 * class lock on the first call and returns the same instance afterwards.
 */
public class ThreadPools {

	@VisibleForTesting
	static Scheduler mainExecutor;
	@VisibleForTesting
	static Scheduler computationExecutor;
	@VisibleForTesting
	static Scheduler ioExecutor;

	private ThreadPools() {
		throw new IllegalStateException("No instances!");
	}

	public static Scheduler getMainExecutor() {
		synchronized (ThreadPools.class) {
			if (mainExecutor == null) {
				mainExecutor = HandlerExecutor.create(Looper.getMainLooper());
			}
		}
		return mainExecutor;
	}

	public static Scheduler getComputationExecutor() {
		synchronized (ThreadPools.class) {
			if (computationExecutor == null) {
				computationExecutor = new HandlerExecutor(new ProfilingHandler("NPComputationThread"));
			}
		}
		return computationExecutor;
	}

	public static Scheduler getIoExecutor() {
		synchronized (ThreadPools.class) {
			if (ioExecutor == null) {
				ioExecutor = new HandlerExecutor(new ProfilingHandler("NPIOThread"));
			}
		}
		return ioExecutor;
	}
}
