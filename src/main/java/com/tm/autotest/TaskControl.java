/*
 * Declares run2, cancel and reset operations for package-level task control.
 */
package com.tm.autotest;

interface TaskControl {

    void run2();

    void cancel();

    void reset();
}
