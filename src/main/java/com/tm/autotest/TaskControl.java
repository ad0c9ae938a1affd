package com.tm.autotest;

/**
 * Start, cancel and reset operations for a single test run.
 */
interface TaskControl {

    void start();

    void cancel();

    void reset();
}
