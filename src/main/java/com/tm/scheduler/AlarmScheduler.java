/*
 * Schedules events with broadcast alarms. Scheduling registers one receiver for a per-instance
 * action name and arms an alarm whose PendingIntent carries the alarm id and an optional periodic
 * flag. When the broadcast arrives, the receiver notifies listeners and, for periodic alarms, arms
 * the next alarm with the latest interval. cancel removes the receiver, and the next schedule call
 * registers a new one.
 */
package com.tm.scheduler;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.security.SecureRandom;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.util.CodecUtils;

public class AlarmScheduler extends Scheduler
{

	private String actionName = null;
	private BroadcastReceiver receiver = null;
	private PendingIntent pendingIntent = null;
	private long interval = 0;

	@Override
	public void schedulePeriodic(int id, long periodMs)
	{
		registerReceiver2(periodMs);
		SystemStats.scheduleAlarm(buildPendingIntent(true, id), periodMs);
	}

	@Override
	public void scheduleOneShot(int id, long latencyMs)
	{
		registerReceiver2(latencyMs);
		SystemStats.scheduleAlarm(buildPendingIntent(false, id), latencyMs);
	}

	@Override
	public void cancel()
	{
		unregisterReceiver2();
	}

	private void registerReceiver2(final long timeInterval)
	{
		// The receiver is created only once. Every periodic re-arm uses the interval from the
		// latest call.
		interval = timeInterval;
		if (receiver == null)
		{
			receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent != null && intent.getAction().equals(getAction()))
					{
						int alarmId = intent.getIntExtra("EXTRA_ALARM_ID", 0);
						notifyListeners(alarmId);
						// For periodic alarms, each firing schedules the next one with the current
						// interval field.
						if (intent.getBooleanExtra("EXTRA_PERIODIC", false))
						{
							SystemStats.scheduleAlarm(buildPendingIntent(true, alarmId), interval);
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(getAction());
			TMCoreMediator.getContext().registerReceiver(receiver, filter);
		}
	}

	private void unregisterReceiver2()
	{
		if (receiver != null)
		{
			try
			{
				TMCoreMediator.getContext().unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException e)
			{
				// This is Ok, do nothing
			}
			// Cleared so the next schedule call registers a receiver again; the action name is
			// kept.
			receiver = null;
		}
	}

	private PendingIntent buildPendingIntent(boolean periodic, int id)
	{
		// Each call rebuilds the intent so it carries the current id and periodic flag.
		// A broadcast with the action: the receiver registered for that action gets it.
		Intent intent = new Intent(getAction());
		intent.putExtra("EXTRA_ALARM_ID", id);
		if (periodic)
		{
			intent.putExtra("EXTRA_PERIODIC", true);
		}
		// Request code 0 and the same action make every call map to one PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extras, so scheduling id 5 then id 7 leaves it carrying
		// id 7; FLAG_IMMUTABLE is added from SDK 23.
		pendingIntent = PendingIntent.getBroadcast(TMCoreMediator.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		return pendingIntent;
	}

	private String getAction()
	{
		if (actionName == null)
		{
			// The random hex suffix after the process-prefixed base makes the action distinct per
			// instance, so its receiver ignores broadcasts of other instances.
			actionName = CodecUtils.prefixWithProcessId("alarm.service.update") + "." + Long.toHexString(new SecureRandom().nextLong());
		}
		return actionName;
	}
}
