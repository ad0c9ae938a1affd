package com.ixvoza.netperform.event;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Base64;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.report.tools.TransmitQueue;
import com.tm.monitor.TMCoreMediator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * A notification task of the server's task list reaches the host's event listener; a
 * questionnaire answer goes to the server.
 */
public class NotificationEventsTest extends HostTestBase {

    private static JSONObject notificationTask(String id, int delayMinutes, String title) throws Exception {
        return new JSONObject().put("type", "event_task").put("name", "event" + id).put("id", id)
                .put("start_long", System.currentTimeMillis() - 60_000).put("dur_min", 60)
                .put("task_rule", new JSONObject().put("type", "0").put("time_delay_min", delayMinutes))
                .put("task_action", new JSONObject().put("type", "notif").put("notif_title", title));
    }

    @Test
    public void aServerNotificationTaskReachesTheHostsListener() throws Exception {
        ReportServer server = startReportServer();
        Files.write(new File(server.getFolder(), "tasks/3.task").toPath(),
                new JSONArray().put(notificationTask("12", 30, "Hello")).toString().getBytes());
        List<String> titles = new CopyOnWriteArrayList<>();
        startedSdk();
        assertThrows(NetPerformException.class, () -> NetPerformContext.addEventListener(null));
        NetPerformContext.addEventListener(event -> titles.add(event.getType() + " " + event.getNotificationTitle()));
        NetPerformContext.start(null);
        await(() -> server.getMessages().length == 1);

        // The rule's delay of 30 minutes sets an alarm; when it goes off the event is delivered.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("TM_EVENT_DELAYED")));
        shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> alarm.operation != null
                && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("TM_EVENT_DELAYED"))
                .findFirst().get().operation.send();
        await(() -> !titles.isEmpty());
        assertEquals("[NOTIFICATION Hello]", titles.toString());
    }

    private static String ticket(String answer) {
        return "QuestionaireTickets{" + Base64.encodeToString(answer.getBytes(), Base64.NO_WRAP) + "}";
    }

    /**
     * Only an answer with a questionnaire ("qnn") is sent; with no server it waits in the queue.
     */
    @Test
    public void aQuestionnaireAnswerGoesToTheServer() throws Exception {
        startedSdk();
        NetPerformEvent answer = new NetPerformEvent();
        answer.setType(NetPerformEvent.Type.QUESTIONNAIRE);
        answer.setEventContent("{\"qnn\":1,\"a\":[2]}");
        answer.sendEventToServer();
        await(() -> TransmitQueue.texts().toString().contains(ticket("{\"qnn\":1,\"a\":[2]}")));

        NetPerformEvent noQuestionnaire = new NetPerformEvent();
        noQuestionnaire.setType(NetPerformEvent.Type.QUESTIONNAIRE);
        noQuestionnaire.setEventContent("{\"a\":[3]}");
        noQuestionnaire.sendEventToServer();
        Thread.sleep(300);
        assertFalse(TransmitQueue.texts().toString().contains(ticket("{\"a\":[3]}")));
    }
}
