/*
 * Runs a speed test task: the constructor starts a dedicated handler thread and passes its looper,
 * with the listener and task, to a SpeedTestRunner held only weakly.
 */
package com.tm.autotest;

import android.os.HandlerThread;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

class AutoSpeedTaskRunner extends AutoTestRunnable {
    AutoSpeedTaskRunner(@NonNull TaskListener listener, @NonNull AutoTask task) {
        super(listener, task);

        thread = new HandlerThread("AutoSpeedThread");
        thread.start();

        controllerRef = new WeakReference<>(new SpeedTestRunner(listener, task, thread.getLooper()));
    }
}
