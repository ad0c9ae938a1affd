/*
 * Holds a newly created DataTransferTest for the given listener and task only through a weak
 * reference in the inherited controllerRef.
 */
package com.tm.autotest;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

class WeakDataTransferRef extends AutoTestRunnable {

    WeakDataTransferRef(@NonNull TaskListener listener, @NonNull AutoTask task){
        super(listener, task);
        controllerRef = new WeakReference<>(new DataTransferTest(listener, task));
    }
}
