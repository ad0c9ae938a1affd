/*
 * Holds a newly created CallGenerator for the given listener, task and log only through a weak
 * reference in the inherited controllerRef.
 */
package com.tm.autotest;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

class WeakTestRunnerRef extends AutoTestRunnable {

    WeakTestRunnerRef(@NonNull TaskListener listener, @NonNull AutoTask task, @NonNull TaskLog log){
        super(listener, task);
        controllerRef = new WeakReference<>(new CallGenerator(listener, task, log));

    }
}
