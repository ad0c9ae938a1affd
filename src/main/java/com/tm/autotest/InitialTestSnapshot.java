/*
 * A TestSnapshot taken from a task, adding no behavior of its own.
 */
package com.tm.autotest;

class InitialTestSnapshot extends TestSnapshot {
    InitialTestSnapshot(AutoTask task){
        super(task);
    }
}
