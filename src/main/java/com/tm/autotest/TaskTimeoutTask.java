/*
 * Watchdog for one task's timeout, run in the background by AutoTestRunnable. It polls every 500
 * ms until timeout seconds have passed or it is cancelled. On expiry it cancels the task's runner,
 * marks the task EXTERNAL_TIMEOUT and reports it aborted.
 */
package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;

class TaskTimeoutTask extends AsyncTask{
    private AutoTask task;
    private TaskListener listener;

    TaskTimeoutTask(TaskListener listener, AutoTask task){
        this.listener = listener;
        this.task = task;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try{
            // -1, which is the default of AutoTask.timeout, disables the watchdog.
            if(this.task.timeout == -1){
                return null;
            }

            // The timeout is in seconds and is measured against elapsed realtime in ms, e.g. 30
            // gives a deadline 30 000 ms ahead; a non-positive deadline ends the task without
            // waiting.
            long endTs = SystemStats.getElapsedRealtime()+(this.task.timeout*1000);
            if (endTs<=0) {
                return null;
            }
            long now = SystemStats.getElapsedRealtime();
            while(now < endTs && !isCancelled()) {
                try {
                    Thread.sleep(500);
                }
                catch(InterruptedException e) {
                }
                now = SystemStats.getElapsedRealtime();
            }
            if(!isCancelled()){
                AutoTestRunnable runner = this.task.runner;
                if(null != runner){
                    runner.cancel2();
                    task.state = AutoTestTypes.TaskStatus.EXTERNAL_TIMEOUT;
                    if (listener != null)
                        listener.onTaskAborted(task);
                }
            }
        }
        catch(Exception e){
            TMCoreMediator.reportError(e);
        }
        return null;
    }
}
