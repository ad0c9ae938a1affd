/*
 * Schedules and cancels jobs through the platform JobScheduler, which is available from LOLLIPOP.
 * The scheduler is fetched lazily and cached once non-null. Below LOLLIPOP, or when the lookup
 * fails, each method does nothing, so callers get no signal that a job was not scheduled.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import com.tm.system.api.JobScheduler2;

/**
 * Implementation of {@link JobScheduler2} for {@link ServiceRegistry}
 */
public class JobSchedulerImpl implements JobScheduler2 {

    private Context context;
    private JobScheduler jobScheduler;

    JobSchedulerImpl(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private JobScheduler getJobScheduler() {
        if (jobScheduler == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        return jobScheduler;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void schedule(JobInfo jobInfo) {
        if (getJobScheduler() != null) {
            // The result code of schedule is discarded, so a rejected job is not reported to the
            // caller.
            jobScheduler.schedule(jobInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void cancelJob(int jobId) {
        if (getJobScheduler() != null) {
            jobScheduler.cancel(jobId);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void cancelAllJobs() {
        if (getJobScheduler() != null) {
            // cancelAll removes every job scheduled by the calling app, not only those scheduled
            // through this class.
            jobScheduler.cancelAll();
        }
    }
}
