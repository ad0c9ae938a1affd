package com.tm.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Semaphore;

/**
 * A Handler bound to a newly started HandlerThread with the given name and priority. createLooper
 * blocks the calling thread on a semaphore until the new thread's looper is prepared, so the
 * Handler constructor always receives that thread's looper.
 */
public class LooperThread extends Handler {

	LooperThread(String name) {
		this(name, Process.THREAD_PRIORITY_DEFAULT);
	}

	LooperThread(String name, int priority) {
		super(createLooper(name, priority));
	}

	private static Looper createLooper(String name, int priority) {
		Semaphore looperPrepared = new Semaphore(0);
		final Semaphore semaphore = looperPrepared;
		HandlerThread thread = new HandlerThread(name, priority) {
			@Override
			protected void onLooperPrepared() {
				semaphore.release();
			}
		};
		thread.start();
		looperPrepared.acquireUninterruptibly();
		return thread.getLooper();
	}

}
