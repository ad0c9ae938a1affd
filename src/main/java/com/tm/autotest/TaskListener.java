/*
 * Callbacks a task runner uses to report that its task started, aborted, finished or made
 * progress; TaskEvent names the same four events.
 */
package com.tm.autotest;

public interface TaskListener {
    enum TaskEvent {
        TASK_STARTED,
        TASK_ABORTED,
        TASK_FINISHED,
        TASK_PROGRESS,
    }

    void onTaskStarted(AutoTask task);
    void onTaskAborted(AutoTask task);
    void onTaskFinished(AutoTask task);
    void onTaskProgress(AutoTask task);


}
