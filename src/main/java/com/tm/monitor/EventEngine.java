package com.tm.monitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.tm.netstate.SystemStats;
import com.tm.scheduler2.NotificationTask;
import com.tm.scheduler2.ScheduleRule;
import com.tm.scheduler2.Task;
import com.tm.scheduler2.TaskScheduler;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.AlarmScheduler;
import com.tm.util.CodecUtils;
import com.tm.util.IntentUtils;
import com.tm.util.Logger;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.event.NetPerformEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * EventEngine schedules timed NetPerform events. It uses a {@link TaskScheduler} instance
 * as a task source and enqueues task events via handler instance
 */
public class EventEngine extends BroadcastReceiver implements Handler.Callback {

    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private TaskScheduler ruleSet;
    private Calendar c;
    private List<NetPerformEvent> pendingEvents = new ArrayList<NetPerformEvent>();

    private final ArrayList<NetPerformEventListener> listeners =
            new ArrayList<NetPerformEventListener>();
    private static final Object LOCK = new Object();

    /**
     * Instantiates new instance of EventEngine and registers it for delayed events
     */
    EventEngine() {
        // Handler(Callback) binds to the constructing thread's Looper, so this must be built on a
        // thread with one; handleMessage runs there.
        handler = new Handler(this);
        ruleSet = TMCoreMediator.getInstance().getTaskScheduler();
        c = Calendar.getInstance();
        c.setTimeInMillis(SystemStats.getCurrentTimeMillis());

        IntentFilter filter = new IntentFilter();
        filter.addAction(CodecUtils.prefixWithProcessId("TM_EVENT_DELAYED"));
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the flag exists only from
        // Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TMCoreMediator.getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            TMCoreMediator.getContext().registerReceiver(this, filter);
        }
    }

    /**
     * Dispatches an EngineEvent for enqueueing
     *
     * @param event the event to enqueue
     */
    void enqueueEvent(EngineEvent event) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = event.code;
            if (event.data != null)
                msg.setData(event.data);

            // A time event is dropped while one with the same code is queued; redial events are
            // always queued.
            if (event.type == EngineEvent.EventType.TIME_EVENT && handler.hasMessages(event.code)) {
                // timed events should not occur if there's the same one in the queue
                return;
            }

            Logger.logInfo("TMEventEngine", "Send event to engine: " + event.type.toString());
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // An unknown what throws here and is reported below.
            EngineEvent.EventType type = EngineEvent.EventType.values()[msg.what];
            Bundle data = msg.getData();

            switch (type) {
                case TIME_EVENT:
                    handleTimeEvent(new EngineEvent(type, data));
                    break;
                case REDIALING_EVENT:
                    handleRedialEvent(new EngineEvent(type, data));
                    break;
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        // Returning false lets the Handler's own handleMessage run afterwards.
        return false;
    }

    /**
     * process time event and enqueues a delayed broadcast (if necessary)
     *
     * @param engineEvent the time event
     */
    private void handleTimeEvent(EngineEvent engineEvent) {
        Logger.logInfo("TMEventEngine", "handle time event: " + engineEvent.type.toString());
        Task task = findTask("event_task", engineEvent.code);

        String tag = "TMEventEngine";

        // Active tasks are skipped; shouldTransmit activates a task once its recurrence is used
        // up, which ends further handling.
        if (task != null && task.hasTaskRule && task.hasTaskAction && !task.isActive()) {
            Logger.logInfo(tag, "task received");

            Logger.logInfo(tag, "message transmitted");
            ScheduleRule rule = task.rule;

            if (shouldTransmit(task, rule)) {
                Logger.logInfo(tag, "Event valid");
                scheduleEvent(task, rule);
                if (rule.intervalSec > 0) { // recurrent event
                    // enqueue the same event again
                    handler.removeMessages(engineEvent.code);
                    // Removing first keeps at most one repeat queued. The repeat is empty, so data
                    // of the original message is not carried; 1000L keeps the product long (3600 s
                    // gives 3,600,000 ms).
                    handler.sendEmptyMessageDelayed(engineEvent.code, rule.intervalSec * 1000L);
                    Logger.logInfo(tag, "Event retransmission");
                }
            }
        }
    }

    /**
     * process RedialEvent and enqueues a delayed broadcast (if necessary)
     *
     * @param engineEvent the redial event
     */
    private void handleRedialEvent(EngineEvent engineEvent) {
        Logger.logInfo("TMEventEngine", "handle redial event: " + engineEvent.type.toString());
        int callDuration = 0;
        int callTimespan = 0;
        Bundle data = engineEvent.data;
        if (data != null) {
            // Both default to 0 when there is no bundle or key.
            callDuration = data.getInt("CALL_DUR", 0);
            callTimespan = data.getInt("CALL_TIMESPAN", 0);
        }

        Task task = findTask("event_task", engineEvent.code);

        if (task != null && task.hasTaskRule && task.hasTaskAction && !task.isActive()) {
            ScheduleRule rule = task.rule;

            if (shouldRedial(task, rule, callDuration, callTimespan)) {
                scheduleEvent(task, rule);
            }
        }
    }

    /**
     * schedules event if necessary. Either dispatches it immediately or sets up an alarm
     *
     * @param task the task
     * @param rule the rule
     */
    private void scheduleEvent(Task task, ScheduleRule rule) {
        NetPerformEvent event = toNetPerformEvent(task.taskAction);
        if (event != null) {

            long delayForDay = delayUntilWindow(rule.hourStart, rule.hourEnd);
            // Cast before multiplying so the millisecond value is computed in long.
            long delayForRule = (long) rule.timeDelayMinAlt * 60000;
            // The later of the two wins: a window opening in 2 h with a 30 min rule delay waits 2
            // h.
            long delay = Math.max(delayForDay, delayForRule);
            Logger.logInfo("TMEventEngine", "delayForDay: " + delayForDay + " max: " + delay
                    + " rule.delay: " + rule.timeDelayMinAlt);

            if (delay > 0) {
                // event is delayed - set up alarm
                scheduleAlarm(event, delay);
                // Kept so unregister can cancel the alarm.
                if (!pendingEvents.contains(event)) {
                    pendingEvents.add(event);
                }
            } else {
                // prepare to send event now
                if (!TMCoreMediator.getInstance().getDisplayInfo().isScreenOn())
                    acquireWakeLock();
                // A wake lock is taken only when the network detector is not active;
                // releaseWakeLock drops whatever lock is held.
                notifyListeners(event);
                releaseWakeLock();
            }
        }
    }

    private void scheduleAlarm(NetPerformEvent event, long delay) {
        PendingIntent pending = buildPendingIntent(event);
        SystemStats.scheduleAlarm(pending, delay);
    }

    private PendingIntent buildPendingIntent(NetPerformEvent event) {
        Intent i = IntentUtils.putParcelableExtra(new Intent(CodecUtils.prefixWithProcessId("TM_EVENT_DELAYED")),
                "TM_EVENT_DELAYED_EXTRA", event);

        // Each event gets its own request code from its hash; extras are not part of
        // PendingIntent matching, so the intent rebuilt in unregister matches the one given to the
        // alarm.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(TMCoreMediator.getContext(), event.hashCode(), i, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only the process-prefixed action is handled; the wake lock is held while listeners
            // run.
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(CodecUtils.prefixWithProcessId("TM_EVENT_DELAYED"))) {
                if (intent.hasExtra("TM_EVENT_DELAYED_EXTRA")) {
                    Logger.logInfo("TMEventEngine", "received alarm");
                    acquireWakeLock();
                    NetPerformEvent evContent =
                            (NetPerformEvent) IntentUtils.getParcelableExtra(intent, "TM_EVENT_DELAYED_EXTRA");
                    notifyListeners(evContent);
                    releaseWakeLock();
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    private void acquireWakeLock() {
        try {
            // Releasing the previous lock first keeps at most one held.
            if (wakeLock != null) wakeLock.release();
            wakeLock = ServiceRegistry.getPower().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "TMEventEngine Wakelock");

            // Acquired without timeout; it stays held until releaseWakeLock.
            if (wakeLock != null) wakeLock.acquire();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) wakeLock.release();

            wakeLock = null;
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    /**
     * Checks if an event should be transmitted according to task rules. Requests task reset if
     * necessary
     *
     * @param task task
     * @param rule associated rule
     * @return if event should be transmitted
     */
    private boolean shouldTransmit(Task task, ScheduleRule rule) {

        boolean reachedLimit = reachedTmLimit(task.id, rule.eventCount);
        boolean reachedLimit2 = false;

        // The recurrence counter only advances on calls that reach the event count limit.
        if (reachedLimit) {
            reachedLimit2 = reachedRoLimit(task.id, rule.recurrence);
        }

        // With recurrence 1 the task is activated on every check, the first included; whether it
        // transmits still follows the event count.
        if (reachedLimit2 || rule.recurrence == 1) {
            task.activate();
        }

        // eventCount 3, recurrence 2: calls 1 and 2 return false, call 3 transmits, call 6 reaches
        // the recurrence limit, activates the task and returns false.
        return reachedLimit && !reachedLimit2;
    }

    /**
     * Checks if an event should be transmitted according to task rules.
     * Additionally evaluates call duration and timespan for a valid redial
     * event.
     *
     * @param task         current task
     * @param rule         corresponding rule
     * @param callDuration duration of related call
     * @param callTimespan timespan of related call
     * @return if event should be transmitted
     */
    private boolean shouldRedial(Task task, ScheduleRule rule,
                                 int callDuration, int callTimespan) {
        boolean validCall = false;
        // Bounds are inclusive; an invalid call returns before either counter advances.
        if (callDuration >= rule.redialMinDurSec
                && callDuration <= rule.redialMaxDurSec
                && callTimespan <= rule.redialTimespanSec) {
            validCall = true;
        }

        if (!validCall) {
            return false;
        }

        boolean reachedLimit = reachedTmLimit(task.id, rule.eventCount);
        boolean reachedLimit2 = false;

        if (reachedLimit) {
            reachedLimit2 = reachedRoLimit(task.id, rule.recurrence);
        }

        if (reachedLimit2 || rule.recurrence == 1) {
            task.activate();
        }

        return validCall && reachedLimit && !reachedLimit2;
    }

    /**
     * @param id    task id
     * @param limit recurrence limit
     * @return true when the counter has reached the limit (the counter is then reset),
     * false otherwise or when no recurrence is defined
     */
    private boolean reachedRoLimit(final String id, final int limit) {
        final String eventCountId = id + "_roEventCount";
        // A limit of 0 or 1 means no recurrence: false, and no counter is stored.
        boolean isRecurrentRule = limit > 1;
        if (!isRecurrentRule) { // no recurrence defined
            return false;
        }

        int count = AppPrefs.getInt(eventCountId, 0) + 1;
        // Counts 1..limit, then resets to 0: with limit 3, the third call returns true.
        boolean isLastReachableEvent = count >= limit;

        if (isLastReachableEvent) {
            // reset
            count = 0;
        }

        PrefsEditor editor = new PrefsEditor();
        // Persisted per task id, so the count survives restarts.
        editor.putInt(eventCountId, count);
        editor.commit();

        return isLastReachableEvent;
    }

    /**
     * @param id    task id
     * @param limit event count limit
     * @return true when the counter has reached the limit (the counter is then reset) or when
     * no limit is defined, false otherwise
     */
    private boolean reachedTmLimit(final String id, final int limit) {
        final String eventCountId = id + "_tmEventCount";
        // A limit of 0 or 1 passes every call without touching the counter.
        boolean isValidLimit = limit > 1;

        if (!isValidLimit) { // no recurrence defined
            return true;
        }

        int count = AppPrefs.getInt(eventCountId, 0) + 1;
        boolean isLastReachableEvent = count >= limit;

        if (isLastReachableEvent) {
            // reset
            count = 0;
        }

        PrefsEditor editor = new PrefsEditor();
        editor.putInt(eventCountId, count);
        editor.commit();

        return isLastReachableEvent;
    }

    /**
     * delta between current time and next valid time window if out of range
     *
     * @param startHour starting hour
     * @param endHour   ending hour
     * @return time delta in millis, 0 if currently in valid window
     */

    private long delayUntilWindow(int startHour, int endHour) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
        long now = SystemStats.getCurrentTimeMillis();
        // Calendar uses the device's default time zone; the window is built on today's date.
        c.setTimeInMillis(now);
        // reset
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        Logger.logInfo("TMEventEngine", "current: " + format.format(c.getTime()));

        // valid window start
        c.set(Calendar.HOUR_OF_DAY, startHour);
        // The window runs from startHour:00 to endHour:00 inclusive: with 9 and 17, 17:30 is
        // outside.
        long startTime = c.getTimeInMillis();
        Logger.logInfo("TMEventEngine", "start hour: " + format.format(c.getTime()));
        // valid window end
        c.set(Calendar.HOUR_OF_DAY, endHour);
        long endTime = c.getTimeInMillis();
        Logger.logInfo("TMEventEngine", "end hour: " + format.format(c.getTime()));

        boolean isTimeFrame = (now <= endTime && now >= startTime);

        // With a 9 to 17 window, 07:15 waits about 1 h 45 min; 18:00 waits until 09:00 the next
        // day, about 15 h.
        if (isTimeFrame) {
            return 0;
        } else if (now < startTime) {
            // take time until startTime
            return Math.abs(startTime - now);
        } else {
            // event starts on the next day
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.add(Calendar.DAY_OF_YEAR, 1);
            return Math.abs(c.getTimeInMillis() - now);
        }
    }

    /**
     * creates a NetPerformEvent from given NotificationTask data
     *
     * @param task notification task
     * @return NetPerformEvent holding task data
     */
    private NetPerformEvent toNetPerformEvent(NotificationTask task) {
        NetPerformEvent event = null;
        // Only tasks of type notif produce an event; otherwise null is returned and scheduleEvent
        // does nothing.
        if (task != null && task.type.equals("notif")) {
            event = new NetPerformEvent();
            event.setType(NetPerformEvent.Type.NOTIFICATION);
            event.setNotificationTickerText(task.ticker);
            event.setNotificationTitle(task.title);
            event.setNotificationSummary(task.summary);
            event.setEventContent(task.content);

            event.setNotificationToneEnabled(task.tone);
            if (task.notifAction != null)
                event.setNotificationActionDescription(task.notifAction);
        }
        return event;
    }

    /**
     * finds the first current task with the given url whose rule type matches the event code
     */
    private Task findTask(String url, int rule) {
        Task ret = null;
        if (ruleSet != null) {
            long ts = SystemStats.getCurrentTimeMillis();
            List<Task> list = ruleSet.getTasksAt(ts);
            if (!list.isEmpty()) {
                for (Task t : list) {
                    // The rule type is compared with the event code as a decimal string; the first
                    // match in list order wins.
                    if (t != null && url.equals(t.url) && t.hasTaskRule && t.rule != null
                            && t.rule.type.equals(String.valueOf(rule))) {
                        ret = t;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A host's listener for the validated events; one listener is added once.
     */
    void addListener(NetPerformEventListener listener) {
        synchronized (LOCK) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private void notifyListeners(final NetPerformEvent event) {

        NetPerformEventListener l;

        // Listeners run while the static lock is held, so one that blocks holds up notifications
        // of every instance.
        synchronized (LOCK) {

            for (int i = 0; i < listeners.size(); i++) {
                l = listeners.get(i);
                l.onValidatedEvent(event);
            }
        }
    }

    /**
     * Removes queued time and redial messages and cancels alarms for delayed events, then forgets
     * them.
     */
    void unregister() {
        Logger.logInfo("TMEventEngine", "unregister event engine");
        try {
            TMCoreMediator.getContext().unregisterReceiver(this);
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        for (EngineEvent.EventType type :
                EngineEvent.EventType.values()) {
            if (handler != null && handler.hasMessages(type.ordinal())) {
                handler.removeMessages(type.ordinal());
                Logger.logInfo("TMEventEngine", "remove event from message queue: " +
                        type.toString());
            }
        }
        if (!pendingEvents.isEmpty()) {
            for (NetPerformEvent event :
                    pendingEvents) {

                PendingIntent pending = buildPendingIntent(event);
                AlarmScheduler alarm = ServiceRegistry.getAlarm();
                if (pending != null) {
                    alarm.cancelAlarm(pending);
                }
                Logger.logInfo("TMEventEngine", "canceled alarm for event: " + event.getType()
                        .toString());
            }
            pendingEvents.clear();
        }
    }
}
