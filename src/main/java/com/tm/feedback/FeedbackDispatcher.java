/*
 * Hands quality scores to listeners: dispatch queues a task on the main executor that calls
 * onScores on each listener that is a QualityListener, then empties the list, so each listener is
 * notified at most once.
 */
package com.tm.feedback;

import com.tm.thread.ThreadPools;

import java.util.ArrayList;
import java.util.List;

public class FeedbackDispatcher
{
	private List<FeedbackRequester.ResponseCallback> listeners = new ArrayList<>();
	
	/**
	 * Dispatch scores to listeners
	 * @param scores {@link QualityScores}
	 */
	public synchronized void dispatch(final QualityScores scores)
	{
		ThreadPools.getMainExecutor().schedule(new Runnable()
		{
			@Override
			public void run()
			{
				for(FeedbackRequester.ResponseCallback listener : listeners)
				{
					if(listener instanceof FeedbackRequester.QualityListener)
					{
						((FeedbackRequester.QualityListener) listener).onScores(scores);
					}
				}
				clearListeners();
			}
		});
	}
	
	private void clearListeners()
	{
		listeners.clear();
	}
}
