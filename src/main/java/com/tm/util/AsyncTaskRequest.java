/*
 * Wraps an AsyncTask as a DataRequest so callers can cancel it, interrupting the task if it is
 * already running; the result is false when no task was given.
 */
package com.tm.util;

import android.os.AsyncTask;

import com.ixvoza.netperform.data.DataRequest;

public class AsyncTaskRequest implements DataRequest {

	private AsyncTask mTask;

	public AsyncTaskRequest(AsyncTask task) {
		mTask = task;
	}

	@Override
	public boolean cancelRequest() {
		return (mTask != null && mTask.cancel(true));
	}

}
