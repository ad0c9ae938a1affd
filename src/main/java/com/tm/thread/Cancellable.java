package com.tm.thread;

/**
 * Returned by Scheduler so that a queued or repeating runnable can be withdrawn.
 */
public interface Cancellable {

	/**
	 * Cancels the cancellable
	 */
	void cancel();
}
