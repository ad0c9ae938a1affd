/*
 * Schedules events as JobScheduler jobs for the job service; Scheduler.create picks this class
 * from SDK 26 on. Scheduling registers this object with the job service, which calls onStartJob
 * when a job runs, and the job id is forwarded to listeners as the alarm id. The ids of submitted
 * jobs are recorded, so cancel can cancel exactly those and unregister.
 */
package com.tm.scheduler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.JobScheduler2;
import com.ixvoza.netperform.runtime.NetPerformJobService;

// This will be never called on platforms below SDK 21
@SuppressLint("MissingPermission")
@TargetApi(21)
public class JobServiceScheduler extends Scheduler implements NetPerformJobService.JobServiceListener
{
	/**
	 * Accessed only while synchronized on itself; holds each id submitted since the last cancel.
	 */
	private final Set<Integer> scheduledIds = new HashSet<Integer>();

	@Override
	public void onStartJob(JobParameters params)
	{
		notifyListeners(params.getJobId());
	}

	@Override
	public void onStopJob(JobParameters params)
	{//Do nothing
	}

	@Override
	public void schedulePeriodic(int id, long periodMs)
	{
		NetPerformJobService.registerListener(this);
		JobInfo.Builder builder = buildJobInfo(id);
		builder.setPeriodic(periodMs);
		// Only periodic jobs are persisted across device reboots.
		builder.setPersisted(true);
		submitJob(builder.build());
	}

	@Override
	public void scheduleOneShot(int id, long latencyMs)
	{
		NetPerformJobService.registerListener(this);
		JobInfo.Builder builder = buildJobInfo(id);
		builder.setMinimumLatency(latencyMs);
		submitJob(builder.build());
	}

	private void submitJob(JobInfo info)
	{
		JobScheduler2 jobScheduler = ServiceRegistry.getJob();
		// Cancelling first replaces any pending job with the same id, so scheduling an id twice
		// leaves one job.
		jobScheduler.cancelJob(info.getId());
		jobScheduler.schedule(info);
		synchronized (scheduledIds)
		{
			scheduledIds.add(info.getId());
		}
	}

	@Override
	public void cancel()
	{
		NetPerformJobService.unregisterListener(this);
		// Cancels only the job ids this instance scheduled.
		JobScheduler2 jobScheduler = ServiceRegistry.getJob();
		synchronized (scheduledIds)
		{
			for (Integer id : scheduledIds)
			{
				jobScheduler.cancelJob(id);
			}
			scheduledIds.clear();
		}
	}

	private JobInfo.Builder buildJobInfo(int id)
	{
		Context ctx = TMCoreMediator.getContext();
		ComponentName cn = new ComponentName(ctx, NetPerformJobService.class);
		return new JobInfo.Builder(id, cn);
	}
}
