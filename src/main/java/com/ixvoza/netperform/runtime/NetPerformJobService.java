/*
 * Relays job scheduler start and stop callbacks to a static list of listeners that any code in the
 * process can register or unregister. Both callbacks hand the work to the computation executor, so
 * listeners run off the main thread, and the start path then reports the job finished. The list is
 * shared by every service instance, and every access to it holds the same lock, so registration
 * and notification never interleave.
 */
package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.tm.thread.ThreadPools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Use this JobService to receive key lifecycle event callbacks in API 21+.
 *
 * @see <a href="https://developer.android.com/reference/android/app/job/JobService.html">developer.android.com/reference/android/app/job/JobService</a>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetPerformJobService extends JobService {

    /**
     * Static, so listeners registered before the system creates the service are still notified.
     */
    private static List<JobServiceListener> listeners = new ArrayList<>();
    private static final Object lock = new Object();

    /**
     * Notifies the registered listeners on a background thread and finishes the job afterwards.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {

        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                notifyStartJob(params);
                // Listeners are notified before jobFinished, so their start work counts as part of
                // the job; false asks the system not to reschedule it.
                jobFinished(params, false);
            }

        });

        // True = work continues on a background thread.
        return true;
    }

    /**
     * Notifies the registered listeners on a background thread.
     */
    @Override
    public boolean onStopJob(final JobParameters params) {

        ThreadPools.getComputationExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                notifyStopJob(params);
            }

        });

        // False tells the system not to reschedule the stopped job; listeners are notified later
        // on the executor, possibly after this returns.
        return false;
    }

    public static void registerListener(JobServiceListener listener){
        synchronized (lock) {
            // The contains check keeps a listener from being added twice, so each is notified once
            // per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void unregisterListener(JobServiceListener listener){
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private void notifyStartJob(JobParameters parameters){
        synchronized (lock) {
            if (!listeners.isEmpty()) {
                Iterator<JobServiceListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    JobServiceListener listener = iterator.next();
                    // Listeners are called in registration order while lock is held, so
                    // registration from other threads waits until the loop ends.
                    listener.onStartJob(parameters);
                }
            }
        }
    }

    private void notifyStopJob(JobParameters parameters){
        synchronized (lock) {
            if (!listeners.isEmpty()) {
                Iterator<JobServiceListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    JobServiceListener listener = iterator.next();
                    listener.onStopJob(parameters);
                }
            }
        }
    }

    /**
     * Inhereit from the following listener and register in {@link NetPerformJobService#registerListener(JobServiceListener)}
     */
    public interface JobServiceListener {

        /**
         * Same as {@link NetPerformJobService#onStartJob}
         */
        void onStartJob(final JobParameters params);

        /**
         * Same as {@link NetPerformJobService#onStopJob}
         */
        void onStopJob(final JobParameters params);

    }
}
