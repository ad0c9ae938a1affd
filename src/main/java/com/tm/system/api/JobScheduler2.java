package com.tm.system.api;

import android.app.job.JobInfo;

/**
 * Jobs are identified by the int id set in their JobInfo.
 */
public interface JobScheduler2 {

    /**
     *  Enqueue a job to be executed.
     */
    void schedule(JobInfo builder);

    void cancelJob(int jobId);

    void cancelAllJobs();
}
