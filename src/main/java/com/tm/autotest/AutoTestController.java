/*
 * Drives an automatic test sequence. applyConfig stores and persists a config, and startSequence
 * checks the run conditions, registers this receiver for every task's action and arms the alarms.
 * Each alarm broadcast arrives in onReceive, which checks the conditions again, builds a runnable
 * for the task type and hands it to a thread pool. The runnable reports back through the
 * TaskListener callbacks, which log the result, forward the event to registered listeners, and in
 * queued mode arm the next task's alarm. stopTasks undoes the alarms, receiver, listeners, stored
 * timestamps and wakelock, then replaces the executor. lastTimestamp, set on every stored start or
 * stop, drives getState.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.tm.location.GeoBounds;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.system.api.AlarmScheduler;
import com.tm.system.api.PowerProvider;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

public class AutoTestController extends BroadcastReceiver implements TaskListener {

    public enum ControllerState {
        NOT_INITIATED,
        ONGOING,
        SUSPENDED
    }

    private final static String TAG = "RO.AutoTestController";
    /**
     * Static, so all instances share it; it guards only the listener iteration in notifyListeners.
     */
    private static final Object lock = new Object();
    private final static TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    private ThreadPoolExecutor executor;

    @VisibleForTesting
    AutoTestConfig config;

    // Task tracer
    private TaskLog logger;
    private List<TaskListener> listeners;

    // Task counters listener
    private TaskCounters listener;

    private Context context;

    /**
     * Kept as a field so restartExecutor can cancel runnables still waiting in it.
     */
    private BlockingQueue<Runnable> taskQueue;
    /**
     * Elapsed-realtime value of the last stored start or stop; 0 means nothing since the last
     * reset, which getState reads as not initiated.
     */
    private long lastTimestamp = 0;

    AutoTestController() {
        this.context = TMCoreMediator.getContext();
        logger = new TaskLog();
        listeners = new ArrayList<>();
        initExecutor();
    }

    /**
     * The core size equals the processor count, the maximum is 8 and idle extra threads live 1
     * second. Because the LinkedBlockingQueue is unbounded it never fills, so extra runnables wait
     * in it and the pool does not grow past the core size.
     */
    private void initExecutor() {
        taskQueue = new LinkedBlockingQueue<>();
        int concurrency = getProcessorCount();
        int maxThreadCount = 8;
        long keepAliveTime = 1L;
        executor = new ThreadPoolExecutor(concurrency, maxThreadCount, keepAliveTime, TIMEOUT_UNIT, taskQueue);
    }

    private static int getProcessorCount() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.availableProcessors();
    }

    void applyConfig(AutoTestConfig config) {
        if(null == config) {
            return;
        }

        // stop sequence if already running
        stopTasks(false);

        // An active sequence forces autostart on the new config; otherwise a previous config with
        // tasks passes on its autostart flag.
        final boolean shouldPreserveConfig = AppPrefs.isAutotestSequenceActive();

        if (shouldPreserveConfig) {
            config.autoStart = true;
        } else if (this.config != null){
            if (!this.config.tasks.isEmpty()) {
                config.autoStart = this.config.autoStart; // preserve the autostart flag
            }
        }

        this.config = config;
        // Persisting here lets a later load restore the sequence; the logger keeps the same object
        // for debug output.
        this.config.save();
        logger.debugConfig = this.config;
    }

    /**
     * @return true if scheduling succeeded
     */
    boolean startSequence() {
        if(config == null) {
            return false;
        }

        // check autostart, geo bounds, execution period
        long timestamp = SystemStats.getCurrentTimeMillis();
        // Each refusal is recorded in the task log by canRunAt with its reason.
        boolean canRun = canRunNow(timestamp);
        if(!canRun) {
            return false;
        }

        // no tasks
        List<AutoTask> tasks = config.tasks;
        if(tasks == null || tasks.isEmpty()) {
            return false;
        }

        // register receiver
        registerTaskReceiver(tasks);
        // apply full wakelock if needed

        acquireWakeLockForConfig(config);

        // schedule alarm- the first of the series
        if(config.queuedExecution) {
            // Queued mode arms only the first task; each finish or abort arms the next through
            // scheduleNext.
            scheduleAlarm(tasks.get(0));
        } else {
            for (AutoTask task : tasks) {
                scheduleAlarm(task);
            }
        }

        // config debug info
        logger.setConfig(config.describe());

        for (AutoTask task : tasks) {
            // Keys are per task type, so tasks of the same type overwrite one another's stored
            // times.
            storeStartTime(task);
            storeStopTime(task);     // last activity timestamp
        }

        return true;
    }

    private boolean canRunNow(long now) {
        // -1 marks an unknown location, which canRunAt recognises by comparing bit patterns.
        double lat = -1.0f;
        double lon = -1.0f;
        if (TMCoreMediator.getInstance() != null &&
                TMCoreMediator.getInstance().getLocationTracker() != null &&
                TMCoreMediator.getInstance().getLocationTracker().getLocation() != null) {
            Location location = TMCoreMediator.getInstance().getLocationTracker().getLocation();
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        return canRunAt(now, lat, lon);
    }

    @VisibleForTesting
    boolean canRunAt(long timestamp, double lat, double lon) {
        final String reason = "sar";
        if(null == config) {
            logger.addTask(new TestSnapshot(reason, "empty config"));
            return false;
        }

        long configEndTimestamp = config.getEndTimestamp();
        // -1 marks an unknown location; the bounding area is only checked for a known one
        GeoBounds.Bounds box = (config.hasBoundingArea() && Double.doubleToRawLongBits(lat) != Double.doubleToRawLongBits(-1.0) && Double.doubleToRawLongBits(lon) != Double.doubleToRawLongBits(-1.0)) ? config.boundingArea : null;
        boolean canRun = config.autoStart;

        if(!canRun) {
            logger.addTask(new TestSnapshot(reason, "no autostart"));
            return false;
        }

        if(box != null && !GeoBounds.isWithin(lat, lon, box)) {
            logger.addTask(new TestSnapshot(reason, "location fail lat: " + lat + " lon: " + lon));
            return false;
        }

        // A window applies only when start and end are both positive. Example: start 1000 with
        // duration -1 gives end 1000 − 60,000 = −59,000, so there is no window and the config may
        // run at any time.
        boolean scheduledPeriod = (config.startTimestamp > 0 && configEndTimestamp > 0);
        if(scheduledPeriod) {
            // Start is inclusive and end exclusive.
            canRun = (config.startTimestamp <= timestamp && timestamp < configEndTimestamp);
            if(!canRun) {
                logger.addTask(new TestSnapshot(reason, "out of execution period: " + DateUtils.formatDate(new Date(timestamp))));
            }
        }

        return !scheduledPeriod || canRun;
    }

    /**
     * Does nothing when the config has no tasks. Otherwise it cancels every alarm, unregisters,
     * drops listeners, optionally clears the stored config, zeroes timestamps, releases the
     * sequence wakelock and replaces the executor.
     */
    void stopTasks(boolean isConfigReset) {
        if(config == null) {
            return;
        }

        List<AutoTask> tasks = config.tasks;
        if(tasks == null || tasks.isEmpty()) {
            return;
        }

        // cancel alarm for single task
        for(AutoTask task : tasks) {
            cancelAlarm(task);
        }

        unregisterReceiver();

        clearListeners();

        if(isConfigReset) {
            clearConfig();
        }

        resetTimestamps();

        releaseWakeLockForConfig(config);

        restartExecutor();
    }

    /**
     *
     * @param task the task for alarm schedule
     */
    private void scheduleAlarm(AutoTask task) {
        // executePeriod is the delay handed to the alarm, so each task's period also sets the gap
        // before it runs.
        long timeout = task.executePeriod;
        PendingIntent pendingIntentIfExist = createTaskIntent(task);
        SystemStats.scheduleAlarm(pendingIntentIfExist, timeout);
        Logger.logInfo(TAG, "alarm  for delayed event set");
    }

    /**
     *
     * @param task the task to cancel alarm
     */
    private void cancelAlarm(AutoTask task) {
        PendingIntent appIntent = createTaskIntent(task);
        AlarmScheduler alarmManager = ServiceRegistry.getAlarm();
        if(appIntent != null) {
            alarmManager.cancelAlarm(appIntent);
        }
        Logger.logInfo(TAG, "canceled alarm for task: " + task.type.toString());
    }

    private PendingIntent createTaskIntent(AutoTask task) {
        // The action is the task name and the extra carries the id. PendingIntent matching ignores
        // extras, so tasks sharing a name share one PendingIntent, which keeps the extras it was
        // first created with.
        Intent intent = new Intent(task.getName());
        intent.putExtra("TASK_EXTRA", task.taskId);
        // FLAG_IMMUTABLE is required from API 23 on; older versions use no flags.
        return PendingIntent.getBroadcast(TMCoreMediator.getContext(), 1, intent, (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * The filter lists every task name, so any task's alarm reaches onReceive.
     */
    private void registerTaskReceiver(List<AutoTask> tasks) {
        IntentFilter filter = new IntentFilter();
        for(AutoTask task : tasks) {
            filter.addAction(task.getName());
        }
        if(context != null) {
            context.registerReceiver(this, filter);
        }
    }

    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws; the error is reported and not
        // rethrown.
        try {
            if (context != null) {
                context.unregisterReceiver(this);
            }
        }catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    private void stopTask(@NonNull AutoTestRunnable task) {
        try {
            task.cancel2();
        } catch(Throwable e) {
            TMCoreMediator.reportError(e);
        }
    }

    private void restartExecutor() {
        // Takes a snapshot of the queued runnables that have not started, so each can be cancelled
        // before shutdownNow discards the queue and interrupts running workers.
        AutoTestRunnable[] runnables = new AutoTestRunnable[taskQueue.size()];
        taskQueue.toArray(runnables);

        synchronized (this) {
            for(AutoTestRunnable runnable : runnables) {
                stopTask(runnable);
            }
        }

        executor.shutdownNow();
        // A fresh queue and pool are needed because a shut-down executor accepts no more work.
        initExecutor();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null || !isTaskAction(action)) {
                return;
            }

            Logger.logInfo(TAG, "received intent: " + action);

            if (intent.hasExtra("TASK_EXTRA") == false) {
                return;
            }

            // The extra is known to be present, so the default 0 is never used here.
            AutoTask task = findTaskById(intent.getLongExtra("TASK_EXTRA", 0L));
            if (task == null) {
                return;
            }

            boolean canRun = canRunNow(SystemStats.getCurrentTimeMillis());
            if (!canRun) {
                // stop sequence if parameters set
                // abort task to send log result
                onTaskAborted(task);
                // Passing true also clears the saved config, so a sequence that leaves its window
                // or area does not resume after a reload.
                stopTasks(true);
                return;
            }

            // A run still in progress keeps its state; parallel tasks only re-arm their alarm.
            if (task.running) {
                if (!config.queuedExecution) {
                    scheduleAlarm(task);
                }
                return;
            }

            AutoTestRunnable runnable = null;
            // Taken before the type switch; undefined types release it at once, and the other
            // types release it in onTaskFinished or onTaskAborted.
            acquireWakeLockForTask(task, config);

            switch (task.type) {
                case UNDEFINED:
                    releaseWakeLockForTask(task, config);
                    break;
                case AUTOSPEEDTEST:
                    task.extraInfo = new InitialTestSnapshot(task);

                    // shouldAbort returns true when the task may start, so the runner is built
                    // only on true.
                    if (shouldAbort(task)) {
                        runnable = new AutoSpeedTaskRunner(this, task);
                    } else {
                        onTaskAborted(task);
                    }
                    break;
                case CALLEVENT:
                    task.extraInfo = new CallDataConfig(task);

                    if (shouldAbort(task)) {
                        runnable = new WeakTestRunnerRef(this, task, logger);
                    } else {
                        onTaskAborted(task);
                    }
                    break;
                case DATA_TRANSMISSION_TASK:
                    task.extraInfo = new TestSnapshot(task);

                    if (shouldAbort(task)) {
                        runnable = new WeakDataTransferRef(this, task);
                    } else {
                        onTaskAborted(task);
                    }
                    break;
                default:
                    task.extraInfo = new TestSnapshot(task);
                    releaseWakeLockForTask(task, config);
                    break;
            }

            // Stays null for undefined or blocked tasks.
            task.runner = runnable;
            if (runnable != null) {
                executor.execute(runnable);
            }

            // schedule alarm for next delayed event
            if (!config.queuedExecution) {
                // Parallel mode re-arms each task after every firing, which makes each task repeat
                // on its own executePeriod.
                scheduleAlarm(task);
            }
        } catch(Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Linear scans of the task list; each returns false or null when there is no config or no
     * task.
     */
    private boolean isTaskAction(String action) {
        if (config == null || config.tasks == null || config.tasks.isEmpty()) {
            return false;
        }

        for(AutoTask task : config.tasks) {
            if(task.getName().equals(action)) {
                return true;
            }
        }
        return false;
    }

    AutoTask findTaskById(long id) {
        if (config == null || config.tasks == null || config.tasks.isEmpty()) {
            return null;
        }

        for(AutoTask task : config.tasks) {
            if(task.taskId == id) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns the first task marked running but not ended, in list order.
     */
    private AutoTask findActiveTask() {
        if (config == null || config.tasks == null || config.tasks.isEmpty()) {
            return null;
        }

        for(AutoTask task : config.tasks) {
            if(task.running && !task.ended) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns true only for a task that is not running when execution is parallel or no other task
     * is active. In queued mode with another active task, the active task's type and id are stored
     * in this task's extraInfo, its state becomes BLOCKED and the result is false. A task already
     * running also gets false.
     */
    private boolean shouldAbort(AutoTask task) {
        boolean ignoreActive = config != null && config.queuedExecution;

        if (!task.running) {
            if (ignoreActive) {
                // check if there is running task - if so abort this one
                AutoTask activeTask = findActiveTask();
                if (activeTask != null) {
                    task.extraInfo.networkState = activeTask.type;
                    task.extraInfo.duration = activeTask.taskId;
                    task.state = AutoTestTypes.TaskStatus.BLOCKED;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskStarted(AutoTask task) {
        if(null != task) {
            notifyListeners(TaskEvent.TASK_STARTED, task);
            // Marked running before captureState so the snapshot records the started state.
            task.running = true;
            task.extraInfo.captureState(task);
            Logger.logInfo(TAG, "task started: " + task.extraInfo.toSemicolonString());

            storeStartTime(task);

            if(listener != null) {
                listener.recordOutcome(task, TaskCounters.Outcome.ATTEMPT);
            }
        }
    }

    @Override
    public void onTaskAborted(AutoTask task) {
        if(logger != null && task != null) {
            notifyListeners(TaskEvent.TASK_ABORTED, task);
            task.ended = true;
            task.extraInfo.captureState(task);
            logger.addTask(task.extraInfo);
            Logger.logInfo(TAG, "task aborted - addLogEntry: " + task.extraInfo.toSemicolonString());
            task.reset();
            if(config.queuedExecution) {
                // schedule alarm only for successively executing
                // if all tasks execute in parallel don't schedule
                scheduleNext(task);
            }

            storeStopTime(task);

            releaseWakeLockForTask(task, config);

            if(listener != null) {
                listener.recordOutcome(task, TaskCounters.Outcome.FAIL);
            }
        }
    }

    @Override
    public void onTaskFinished(AutoTask task) {
        // Same sequence as onTaskAborted, but the counters record SUCCESS instead of FAIL.
        if(logger != null && task != null) {
            notifyListeners(TaskEvent.TASK_FINISHED, task);
            task.ended = true;
            task.extraInfo.captureState(task);
            logger.addTask(task.extraInfo);
            Logger.logInfo(TAG, "task finished - addLogEntry: " + task.extraInfo.toSemicolonString());
            task.reset();
            if(config.queuedExecution) {
                // schedule alarm only for successively executing
                // if all tasks execute in parallel don't schedule
                scheduleNext(task);
            }

            storeStopTime(task);

            releaseWakeLockForTask(task, config);

            if(listener != null) {
                listener.recordOutcome(task, TaskCounters.Outcome.SUCCESS);
            }
        }
    }

    @Override
    public void onTaskProgress(AutoTask task) {
        if(null != task) {
            notifyListeners(TaskEvent.TASK_PROGRESS, task);
        }
    }

    /**
     *
     * @param currentTask the current auto test task
     */
    private void scheduleNext(AutoTask currentTask) {
        // Arms the next task in list order and wraps around after the last. Example: with three
        // tasks, finishing index 2 arms index 0. A task missing from the list gives indexOf −1, so
        // index 0 is armed.
        if(currentTask != null && config != null) {
            List<AutoTask> tasks = config.tasks;
            if (tasks != null && !tasks.isEmpty()) {
                int index = tasks.indexOf(currentTask);
                if (index == tasks.size() - 1) {
                    // last task
                    scheduleAlarm(tasks.get(0));
                } else {
                    scheduleAlarm(tasks.get(index + 1));
                }
            }
        }
    }

    TaskLog getLogger() {
        return logger;
    }

    /**
     * Storing an empty string makes a later AutoTestConfig.load return false.
     */
    void clearConfig() {
        if(config != null) {
            config.reset();
        }
        AppPrefs.setAutotestCfg("");
    }

    private void clearListeners() {
        if(!listeners.isEmpty()) {
            listeners.clear();
        }
    }

    private void notifyListeners(TaskEvent event, AutoTask task) {
        synchronized (lock) {
            if(!listeners.isEmpty()) {
                for (TaskListener listener : listeners) {
                    switch (event) {
                        case TASK_STARTED:
                            listener.onTaskStarted(task);
                            break;
                        case TASK_FINISHED:
                            listener.onTaskFinished(task);
                            break;
                        case TASK_PROGRESS:
                            listener.onTaskProgress(task);
                            break;
                        case TASK_ABORTED:
                            listener.onTaskAborted(task);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each preference key is the task type's name followed by one of these suffixes.
     */
    private String startTsSuffix = "_start_ts";
    private String stopTsSuffix = "_stop_ts";

    private void storeStartTime(AutoTask task) {
        lastTimestamp = SystemStats.getElapsedRealtime();
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + startTsSuffix, SystemStats.getCurrentTimeMillis());
        editor.commit();
    }

    private void storeStopTime(AutoTask task) {
        lastTimestamp = SystemStats.getElapsedRealtime();
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + stopTsSuffix, SystemStats.getCurrentTimeMillis());
        editor.commit();
    }

    private void resetTimestamps() {
        lastTimestamp = 0;
        PrefsEditor editor = new PrefsEditor();
        // Zeroes both keys for every task type, including types not in the current config, and
        // commits after each type.
        for (AutoTestTypes.TaskType taskType : AutoTestTypes.TaskType.values()) {
            editor.putLong(taskType.toString() + startTsSuffix, 0L);
            editor.putLong(taskType.toString() + stopTsSuffix, 0L);
            editor.commit();
        }
    }

    /**
     * Example: a total duration of 30,000 gives a limit of 37,500; 20,000 since the last stored
     * time gives ONGOING and 40,000 gives SUSPENDED.
     */
    ControllerState getState() {
        if (config == null || lastTimestamp == 0) {
            return ControllerState.NOT_INITIATED;
        }

        long totalDuration = this.config.getTotalDuration();
        if (Math.abs(SystemStats.getElapsedRealtime() - lastTimestamp) < (long)(totalDuration * 1.25f)) { // 25% margin
            return ControllerState.ONGOING;
        }

        return ControllerState.SUSPENDED;
    }

    void setListener(TaskCounters listener) {
        this.listener = listener;
    }

    private void acquireWakeLockForConfig(AutoTestConfig config) {
        if (config.acquireWakelock) {
            acquireWakeLock();
        }
    }

    private void releaseWakeLockForConfig(AutoTestConfig config) {
        if (config.acquireWakelock) {
            releaseWakeLock();
        }
    }

    private void acquireWakeLockForTask(AutoTask task, AutoTestConfig config) {
        // Either flag takes the lock, but release needs the task flag with no sequence lock, so a
        // sequence-wide lock stays held until stopTasks.
        if (task.wakeLock || config.acquireWakelock) {
            acquireWakeLock();
        }
    }

    private void releaseWakeLockForTask(AutoTask task, AutoTestConfig config)  {
        if (task.wakeLock && !config.acquireWakelock) {
            releaseWakeLock();
        }
    }

    private PowerManager.WakeLock wakeLock = null;

    private void acquireWakeLock() {
        try {
            PowerProvider powerProvider = ServiceRegistry.getPower();
            // Releasing first means at most one lock is held; each acquire replaces the previous
            // lock instead of stacking.
            releaseWakeLock();
            if (wakeLock == null) {
                wakeLock = powerProvider.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                // Cleared after release so a second release does nothing.
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }
}
