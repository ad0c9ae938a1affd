/*
 * Schedules persisted periodic jobs with the platform JobScheduler on API 21 and later, and
 * registers itself as the listener the job service calls back. schedulePeriodic delegates to
 * scheduleWithNetwork with no network restriction. That method builds the JobInfo and hands it to
 * submitJob. onStartJob and onStopJob do nothing here and are left for subclasses.
 */
package com.tm.scheduler2;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.Build;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.JobScheduler2;
import com.ixvoza.netperform.runtime.NetPerformJobService;

@TargetApi(21)
public abstract class JobServiceBase implements NetPerformJobService.JobServiceListener {

    private void submitJob(JobInfo jobInfo) {
        JobScheduler2 jobScheduler = ServiceRegistry.getJob();
        // Cancelling first means that scheduling the same id twice leaves one job, with the newest
        // period and network constraint.
        jobScheduler.cancelJob(jobInfo.getId());
        jobScheduler.schedule(jobInfo);
    }

    private JobInfo.Builder createJobBuilder(int jobId) {
        ComponentName component = new ComponentName(TMCoreMediator.getContext(), NetPerformJobService.class);
        return new JobInfo.Builder(jobId, component);
    }

    public void schedulePeriodic(int jobId, long periodMs) {
        scheduleWithNetwork(jobId, periodMs, JobInfo.NETWORK_TYPE_ANY);
    }

    public void scheduleWithNetwork(int jobId, long periodMs, int requiredNetworType) {
        // Below API 21 the call does nothing, and the listener is not registered.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            NetPerformJobService.registerListener(this);
            JobInfo.Builder jobBuilder = createJobBuilder(jobId);

            jobBuilder.setPeriodic(periodMs);
            jobBuilder.setPersisted(true);
            jobBuilder.setRequiredNetworkType(requiredNetworType);

            submitJob(jobBuilder.build());
        }
    }

    @Override
    public void onStartJob(JobParameters params) {
        //Override in JobService Implementation if needed
    }

    @Override
    public void onStopJob(JobParameters params) {
        //Override in JobService Implementation if needed
    }
}
