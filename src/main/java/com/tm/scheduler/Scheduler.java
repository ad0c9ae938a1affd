package com.tm.scheduler;

import com.tm.platform.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

public abstract class Scheduler
{
	/**
	 * A list of registered schedule listeners
	 */
	private List<ScheduleListener> listeners = new ArrayList<>();

	/**
	 * The lock is static and shared by every scheduler, while each instance has its own listener
	 * list.
	 */
	private static final Object lock = new Object();

	public static Scheduler create()
	{
		// Alarm-based scheduling below API 26, JobScheduler from 26 on.
		if (ServiceRegistry.getSdkVersion() < 26)
		{
			return new AlarmScheduler();
		}
		return new JobServiceScheduler();
	}

	/**
	 * Schedule a periodic event.
	 */
	public abstract void schedulePeriodic(int tag, long delay);

	/**
	 * Schedule a one shot event
	 *
	 * @param tag        a tag to differentiate alarms
	 * @param minLatency minimum amount of time to wait before the schedule will be fired
	 */
	public abstract void scheduleOneShot(int tag, long minLatency);

	/**
	 * Stop the scheduler
	 */
	public abstract void cancel();

	/**
	 * Add a ScheduleListener to the list of listeners unless it is already registered.
	 */
	public void addListener(ScheduleListener listener)
	{
		synchronized (lock)
		{
			// Duplicates are detected with equals.
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	/**
	 * Notify all listeners that the given alarm fired
	 */
	void notifyListeners(int alarmId)
	{
		// onFired runs while the lock is held and the list is being iterated. Adding a listener
		// from inside onFired would change the list during that iteration.
		synchronized(lock)
		{
			if (!listeners.isEmpty())
			{
				for (ScheduleListener listener : listeners)
				{
					listener.onFired(alarmId);
				}
			}
		}
	}

	/**
	 * Listener notified when a scheduled event fires.
	 */
	public interface ScheduleListener
	{
		void onFired(int alarmId);
	}
}
