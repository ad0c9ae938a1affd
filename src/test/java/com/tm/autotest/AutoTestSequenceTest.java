package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.TimeUnit;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Automatic test sequences run by the worker's auto-test controller: each task on its alarm, its
 * outcome logged into the upload and counted.
 */
public class AutoTestSequenceTest extends HostTestBase {

    private static AutoTestConfig sequence(long id, JSONObject... tasks) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject task : tasks) {
            list.put(task);
        }
        return new AutoTestConfig.AutoTestConfigBuilder(new JSONObject().put("core.auto.cfg.id", id)
                .put("core.auto.cfg.autostart", 1).put("core.auto.cfg.seq.tasks", list)).build();
    }

    private static JSONObject task(AutoTestTypes.TaskType type, long id) throws Exception {
        return new JSONObject().put("core.auto.cfg.task.type", type.getValue()).put("core.auto.cfg.task.id", id)
                .put("core.auto.cfg.task.exeper", 60_000).put("core.auto.cfg.task.to", 60);
    }

    /**
     * The alarms of the sequence's tasks go off.
     */
    private static void alarmsGoOff() throws Exception {
        AlarmManager alarms = (AlarmManager) TMCoreMediator.getContext().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            String action = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent().getAction() : "";
            if (action.startsWith("com.tm.autotest.") || action.startsWith("com.tm.qos.Callgenerator.start")) {
                alarms.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String uploadTrace() {
        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        return trace.toString();
    }

    @Test
    public void aSpeedTestTaskRunsAgainstTheStandInAndItsOutcomeIsLoggedAndCounted() throws Exception {
        ReportServer server = startReportServer();
        activeSdk();
        JSONObject downloadOnly = new JSONObject().put("core.st.ul.enabled", false).put("core.st.ping.icmp.enabled", false)
                .put("core.st.ping.http.enabled", false).put("core.st.web.enabled", false);
        TMCoreMediator.getWorker().getPollTimer().start(sequence(21, task(AutoTestTypes.TaskType.AUTOSPEEDTEST, 7).put("core.auto.cfg.task.def", 1)
                .put("core.auto.cfg.task.st", downloadOnly)), true);
        alarmsGoOff();
        // The speed test's main-thread steps run in real time.
        long last = System.nanoTime();
        for (int i = 0; i < 6000 && AppPrefs.getInt("CNT_SUCCESS_7", 0) + AppPrefs.getInt("CNT_FAIL_7", 0) == 0; i++) {
            Thread.sleep(5);
            long now = System.nanoTime();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS);
            last = now;
        }

        assertEquals(1, AppPrefs.getInt("CNT_SUCCESS_7", 0));
        assertTrue(server.getSpeedTestRequests().toString(), server.getSpeedTestRequests().size() > 0);
        String trace = uploadTrace();
        assertTrue(trace, trace.contains("LOGAT{v{5}e0{"));
        assertTrue(trace, trace.contains("ATCFG{v{4}") && trace.contains("id{21}"));
    }

    private static java.util.List<String> armedTasks() {
        AlarmManager alarms = (AlarmManager) TMCoreMediator.getContext().getSystemService(Context.ALARM_SERVICE);
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            String action = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent().getAction() : "";
            if (action.startsWith("com.tm.autotest.")) {
                actions.add(action);
            }
        }
        return actions;
    }

    @Test
    public void aQueuedSequenceOfDataTransfersSendsEachReportInTurn() throws Exception {
        ReportServer server = startReportServer();
        activeSdk();
        await(() -> server.getMessages().length == 1);
        AutoTestConfig queued = new AutoTestConfig.AutoTestConfigBuilder(new JSONObject().put("core.auto.cfg.id", 25)
                .put("core.auto.cfg.autostart", 1).put("core.auto.cfg.seq.queued", 1).put("core.auto.cfg.seq.tasks", new JSONArray()
                        .put(task(AutoTestTypes.TaskType.DATA_TRANSMISSION_TASK, 31).put("core.auto.cfg.task.rnd", 1))
                        .put(task(AutoTestTypes.TaskType.DATA_TRANSMISSION_TASK, 32).put("core.auto.cfg.task.rnd", 2)))).build();
        TMCoreMediator.getWorker().getPollTimer().start(queued, true);
        assertEquals(java.util.List.of("com.tm.autotest.DATA_TRANSMISSION_TASK.1"), armedTasks());

        // Each transfer sends its report, then the trace follows it.
        alarmsGoOff();
        await(() -> AppPrefs.getInt("CNT_SUCCESS_31", 0) == 1 && server.getMessages().length == 3);
        assertEquals(java.util.List.of("com.tm.autotest.DATA_TRANSMISSION_TASK.2"), armedTasks());
        alarmsGoOff();
        await(() -> AppPrefs.getInt("CNT_SUCCESS_32", 0) == 1 && server.getMessages().length == 5);
        assertEquals(java.util.List.of("com.tm.autotest.DATA_TRANSMISSION_TASK.1"), armedTasks());
    }

    @Test
    public void aCallTaskEndsWhereThePlatformLetsNoAppDial() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activeSdk();
        TMCoreMediator.getWorker().getPollTimer().start(sequence(23, task(AutoTestTypes.TaskType.CALLEVENT, 9)
                .put("core.auto.cfg.task.call", new JSONObject().put("core.call.mo.num", "+4930123456"))), true);
        alarmsGoOff();
        Thread.sleep(200);
        alarmsGoOff();
        await(() -> AppPrefs.getInt("CNT_FAIL_9", 0) == 1);
    }

    @Test
    public void aSavedSequenceResumesAfterARestartUntilStopped() throws Exception {
        activeSdk();
        TMCoreMediator.getWorker().getPollTimer().start(sequence(24, task(AutoTestTypes.TaskType.AUTOSPEEDTEST, 10)), true);

        freshCore();
        activeSdk();
        AutoTestController2 autoTests = TMCoreMediator.getWorker().getPollTimer();
        assertTrue(autoTests.getCurrentTask().toString().contains("configId='24'"));
        assertNotEquals(AutoTestController.ControllerState.NOT_INITIATED, autoTests.getState());

        autoTests.stop(true);
        assertFalse(AppPrefs.isAutotestSequenceActive());
        freshCore();
        activeSdk();
        assertEquals(AutoTestController.ControllerState.NOT_INITIATED, TMCoreMediator.getWorker().getPollTimer().getState());
    }

    @Test
    public void anUndefinedTaskWithItsOwnWakeLockLetsItGoAgain() throws Exception {
        activeSdk();
        TMCoreMediator.getWorker().getPollTimer().start(sequence(26, task(AutoTestTypes.TaskType.UNDEFINED, 12)
                .put("core.auto.cfg.task.wl", 1)), true);
        alarmsGoOff();

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("APC Sequence Wakelock", shadowOf(lock).getTag());
        assertFalse(lock.isHeld());
    }

    @Test
    public void theNumbersOfAnIncomingCallTaskAreReadAndKept() throws Exception {
        startedSdk();
        CallConfig call = new CallConfig();
        call.fromJson(new JSONObject().put("core.call.mt.num", new JSONArray().put("+4930111").put("+4930222")));
        assertEquals(java.util.List.of("+4930111", "+4930222"), java.util.Arrays.asList(call.getMtNumbers()));

        CallConfig saved = new CallConfig();
        saved.fromJson(new JSONObject(call.toJson().toString()));
        assertEquals(java.util.List.of("+4930111", "+4930222"), java.util.Arrays.asList(saved.getMtNumbers()));
    }
}
