package com.tm.autotest;

import android.os.AsyncTask;
import android.os.HandlerThread;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Hosts one task on a worker thread. run starts the task's timeout watchdog, hands control to the
 * TaskControl held behind a weak reference, then keeps the thread alive by polling a volatile
 * finished flag every 500 ms. finish2 ends it normally and stops the watchdog. cancel2 resets and
 * cancels the controller, quits the HandlerThread and sets the same flag.
 */
abstract class AutoTestRunnable implements Runnable {
    private static final String TAG = AutoTestRunnable.class.getSimpleName();
    WeakReference<TaskControl> controllerRef;
    HandlerThread thread;
    private TaskTimeoutTask timeoutTask;
    /**
     * Volatile because finish2 or release can run on a different thread from the polling loop in
     * run.
     */
    private volatile boolean finished = false;


    AutoTestRunnable(TaskListener listener, AutoTask t){
            timeoutTask = new TaskTimeoutTask(listener, t);
    }
    /**
     * Whenever you have finished your task, call this method
     */
    public void finish2() {
        Logger.logInfo(TAG, "AutoTestRunnable call finish()");
        if(null != timeoutTask){
            // Cancelling the watchdog keeps it from aborting a task that has already completed.
            timeoutTask.cancel(true);
            timeoutTask = null ;
        }
        finished = true;
    }

    public void cancel2() {
        Logger.logInfo(TAG, "AutoTestRunnable call cancel()");
        try{
            if(null != controllerRef && null != controllerRef.get())
                controllerRef.get().reset();
        }catch (Exception e) {
            TMCoreMediator.reportError(e);
        }

        // Runs even when reset throws, so the controller, the reference and the thread are still
        // released.
        release();
    }

    private void release() {
        if(null != controllerRef) {
            if (null != controllerRef.get())
                controllerRef.get().cancel();
            controllerRef.clear();
            controllerRef = null;
        }
        if(null != thread && thread.isAlive()) {
            thread.interrupt();
            thread.quit();
            thread = null;
        }
        finished = true;
    }

    @Override
    public void run() {
        try{
            if (null != controllerRef && null != controllerRef.get()){
                if(null != timeoutTask)
                    timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                controllerRef.get().run2();
            }
            //Let thread live during the runtime of the task
            for (;;) {
                // Only this flag ends the loop; an interrupt during sleep is swallowed and polling
                // continues.
                if(finished)
                    break;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) { }
            }
            Logger.logInfo(TAG, "run() end");
        }catch (Exception e){
            TMCoreMediator.reportError(e);
        }

    }
}
