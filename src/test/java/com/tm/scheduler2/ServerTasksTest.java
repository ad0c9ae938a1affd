package com.tm.scheduler2;

import android.app.AlarmManager;
import android.content.Context;

import com.ixvoza.netperform.HostTestBase;
import com.tm.autotest.AutoTestController;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's task lists, named in its replies and served by the stand-in: stored, picked by
 * their time windows, handed to the automatic tests and the event engine, deleted by name.
 */
public class ServerTasksTest extends HostTestBase {

    private static JSONObject task(String type, String id, long start, int minutes) throws Exception {
        return new JSONObject().put("type", type).put("name", type + id).put("id", id)
                .put("start_long", start).put("dur_min", minutes);
    }

    private static void serve(ReportServer server, int id, JSONArray tasks) throws Exception {
        Files.write(new File(server.getFolder(), "tasks/" + id + ".task").toPath(), tasks.toString().getBytes());
    }

    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (Task task : TMCoreMediator.getDataStore().getTasksInRange(0, Long.MAX_VALUE)) {
            ids.add(task.id);
        }
        return ids;
    }

    private static boolean notificationWaits() {
        AlarmManager alarms = (AlarmManager) TMCoreMediator.getContext().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("TM_EVENT_DELAYED")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theServersTasksAreStoredAndTheOpenOnesRun() throws Exception {
        ReportServer server = startReportServer();
        long now = System.currentTimeMillis();
        JSONObject speedTest = new JSONObject().put("core.auto.cfg.task.type", 1).put("core.auto.cfg.task.id", 5)
                .put("core.auto.cfg.task.exeper", 60_000);
        serve(server, 3, new JSONArray()
                .put(task("autotest_task", "11", now - 60_000, 60).put("rattype", "m").put("KEY_TASKS_AUTO_START", 1)
                        .put("auto_cfg", new JSONObject().put("core.auto.cfg.seq.tasks", new JSONArray().put(speedTest))))
                .put(task("event_task", "12", now - 60_000, 60).put("rattype", "w")
                        .put("task_rule", new JSONObject().put("type", "0").put("time_delay_min", 30))
                        .put("task_action", new JSONObject().put("type", "notif").put("notif_title", "Hello")))
                .put(task("event_task", "13", now + 3_600_000L, 60))
                .put(task("notification", "14", now - 60_000, 60)));

        activeSdk();
        await(() -> AppPrefs.getTaskDefId() == 3);
        TaskScheduler scheduler = TMCoreMediator.getInstance().getTaskScheduler();
        await(() -> scheduler.getNextTask(now) != null);

        assertEquals(List.of("11", "12", "13"), storedIds());
        assertEquals("11", scheduler.getCurrentTask(now).id);
        assertEquals("12", scheduler.getNextTask(now).id);
        // The auto-test task's configuration started its sequence.
        assertTrue(AppPrefs.isAutotestSequenceActive());
        assertNotEquals(AutoTestController.ControllerState.NOT_INITIATED, TMCoreMediator.getWorker().getPollTimer().getState());
        // The event task's notification waits for its delay in an alarm of the event engine.
        await(ServerTasksTest::notificationWaits);

        // A later list deletes the task it names.
        serve(server, 4, new JSONArray().put(new JSONObject().put("type_del", "event_task").put("id_del", "13")));
        TMCoreMediator.getInstance().requestTransmit(null);
        await(() -> List.of("11", "12").equals(storedIds()));
    }

    @Test
    public void theCurrentTasksConfigurationStartsTheSequence() throws Exception {
        ReportServer server = startReportServer();
        long now = System.currentTimeMillis();
        JSONObject autoTests = new JSONObject().put("core.auto.cfg.seq.tasks", new JSONArray()
                .put(new JSONObject().put("core.auto.cfg.task.type", 1).put("core.auto.cfg.task.exeper", 60_000)));
        serve(server, 3, new JSONArray()
                .put(task("autotest_task", "11", now - 60_000, 60).put("rattype", "m").put("KEY_TASKS_AUTO_START", 1).put("auto_cfg", autoTests))
                .put(task("autotest_task", "15", now - 60_000, 60).put("rattype", "w").put("KEY_TASKS_AUTO_START", 1).put("auto_cfg", autoTests)));

        activeSdk();
        await(() -> TMCoreMediator.getInstance().getTaskScheduler().getNextTask(now) != null);
        assertEquals("11", TMCoreMediator.getInstance().getTaskScheduler().getCurrentTask(now).id);
        String running = TMCoreMediator.getWorker().getPollTimer().getCurrentTask().toString();
        assertTrue(running, running.contains("configId='11'"));
    }

    @Test
    public void anEventTaskWhoseRuleDidNotParseLeavesTheSelectionStanding() throws Exception {
        ReportServer server = startReportServer();
        long now = System.currentTimeMillis();
        serve(server, 3, new JSONArray()
                .put(task("autotest_task", "11", now - 60_000, 60).put("rattype", "m"))
                .put(task("event_task", "12", now - 60_000, 60).put("rattype", "w")
                        .put("task_rule", new JSONObject().put("type", "0").put("time_delay_min", "soon"))));

        activeSdk();
        await(() -> AppPrefs.getTaskDefId() == 3);
        TaskScheduler scheduler = TMCoreMediator.getInstance().getTaskScheduler();
        await(() -> scheduler.getNextTask(now) != null);
        assertEquals("11", scheduler.getCurrentTask(now).id);
        assertEquals("12", scheduler.getNextTask(now).id);
    }
}
