package com.report.tools;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Base64;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.data.DataCollector;
import com.ixvoza.netperform.example.ConfigAssetEncoder;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.push.UAirshipConnector;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.sun.net.httpserver.HttpServer;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PushPrefs;
import com.tm.scheduler.AlarmScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report path from the SDK's start: the worker per state, uploads, custom data, the periodic
 * transmit, push, the server's replies and the heartbeat, against the stand-in server.
 */
public class ReportPathTest extends HostTestBase {

    static class Uploads implements NetPerformContext.MessageTransmissionListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onTransmissionSuccess() { calls.add("success"); }
        public void onTransmissionSkipped(long remainingIdleTimeMs) { calls.add("skipped " + (remainingIdleTimeMs > 0)); }
        public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String message) {
            calls.add("failed " + reason + (message.isEmpty() ? "" : " with message"));
        }
    }

    /**
     * Waits until the upload's callback came, then a little longer for a second one.
     */
    private static String upload() throws Exception {
        final Uploads uploads = new Uploads();
        NetPerformContext.uploadMeasurements(uploads);
        await(() -> !uploads.calls.isEmpty());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        return uploads.calls.toString();
    }

    @Test
    public void theWorkerCollectsOnlyWhileActive() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        activeSdk();
        assertTrue(TMCoreMediator.isRunning());
        assertEquals(1, jobs.getAllPendingJobs().size());

        NetPerformContext.stop(null);
        await(() -> !NetPerformContext.isDataCollectionActive());
        assertFalse(TMCoreMediator.isRunning());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void stoppingTheSdkKeepsTheHostAppsOwnJobs() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.schedule(new JobInfo.Builder(42, new ComponentName(app, NetPerformService.class))
                .setMinimumLatency(60000).build());
        activeSdk();
        assertEquals(2, jobs.getAllPendingJobs().size());

        NetPerformContext.stop(null);
        await(() -> !NetPerformContext.isDataCollectionActive());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertNotNull(jobs.getPendingJob(42));
    }

    @Test
    public void theDeviceIdIsTheWifiMacAndStaysTheSameFromCallToCall() throws Exception {
        startedSdk();
        TMCoreMediator.getConfig().put("core.flag.key_y1", true);
        String first = MessageEncoder.getDeviceId();
        assertEquals(first, MessageEncoder.getDeviceId());
        // The Wi-Fi MAC 02:00:00:00:00:00 without its separators.
        assertEquals("mac020000000000", AppPrefs.getDeviceId());
    }

    @Test
    public void anUploadIsStoredThenHeldBackForFifteenMinutes() throws Exception {
        ReportServer server = startReportServer();
        activeSdk();
        await(() -> server.getMessages().length == 1);

        assertEquals("[success]", upload());
        assertEquals(2, server.getMessages().length);
        assertTrue(new String(Files.readAllBytes(server.getMessages()[1].toPath())).startsWith("payload="));

        assertEquals("[skipped true]", upload());
        assertEquals(2, server.getMessages().length);
    }

    @Test
    public void aRefusedUploadFailsOnce() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"status\":500,\"length\":-1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        try {
            activeSdk();
            assertEquals("[failed SERVER_ERROR]", upload());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void withoutAConnectionThereIsNoCoverage() throws Exception {
        activeSdk();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("[failed NO_DATA_COVERAGE]", upload());
    }

    private static List<String> storedMessages() {
        return TransmitQueue.texts();
    }

    @Test
    public void customDataGoesWithTheNextMessageOnly() throws Exception {
        activeSdk();
        await(() -> storedMessages().size() == 1);
        assertTrue(DataCollector.addCustomDataToNextMessage("cell.note", "  seen at home "));
        String pair = "ext.cell.note{" + Base64.encodeToString("seen at home".getBytes(), Base64.NO_WRAP) + "}";

        assertEquals("[failed SERVER_ERROR with message]", upload());
        TMCoreMediator.getInstance().requestTransmit(null);
        await(() -> storedMessages().size() == 3);
        List<String> texts = storedMessages();
        assertFalse(texts.get(0).contains(pair));
        assertTrue(texts.get(1), texts.get(1).contains(pair));
        assertFalse(texts.get(2).contains(pair));
    }

    @Test
    public void thePeriodicWakeUpSendsTheDailyMessageWhenDue() throws Exception {
        ReportServer server = startReportServer();
        activeSdk();
        await(() -> server.getMessages().length == 1);
        JobParameters wakeUp = new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null);

        Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(wakeUp);
        await(() -> server.getMessages().length == 2);

        Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(wakeUp);
        Thread.sleep(300);
        assertEquals(2, server.getMessages().length);
    }

    @Test
    public void theAlarmSchedulerOfOlderPlatformsWakesItsListener() throws Exception {
        startedSdk();
        final List<Integer> fired = new ArrayList<>();
        AlarmScheduler scheduler = new AlarmScheduler();
        scheduler.addListener(fired::add);
        scheduler.schedulePeriodic(3, 60000);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        await(() -> fired.size() == 1);
        assertEquals(3, (int) fired.get(0));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void pushIdsAreStoredAndAnUploadRequestUploads() throws Exception {
        ReportServer server = startReportServer();
        assertFalse(FCMConnector.updateInstanceId("token-1"));
        activeSdk();
        await(() -> server.getMessages().length == 1);

        assertTrue(FCMConnector.updateInstanceId("token-1"));
        assertTrue(UAirshipConnector.updateUser("channel-1", "user-1"));
        assertEquals("token-1", PushPrefs.getFcmInstanceId());
        assertEquals("channel-1", PushPrefs.getChannelId());
        assertEquals("user-1", PushPrefs.getNamedUser());

        assertFalse(FCMConnector.forwardRemoteMessageData(Collections.singletonMap("other", "{}")));
        Bundle otherOs = new Bundle();
        otherOs.putString("netperform", "{\"os\":\"ios\",\"upload_measurements\":1}");
        assertTrue(UAirshipConnector.forwardPushBundle(otherOs));
        Thread.sleep(300);
        assertEquals(1, server.getMessages().length);

        assertTrue(FCMConnector.forwardRemoteMessageData(
                Collections.singletonMap("netperform", "{\"upload_measurements\":1}")));
        await(() -> server.getMessages().length == 2);
    }

    private static byte[] exampleConfig(int id) throws Exception {
        String json = new String(Files.readAllBytes(new File("example/config/netperform.json").toPath()));
        return ConfigAssetEncoder.encode(json.replace("\"core.config.id\": 1", "\"core.config.id\": " + id).getBytes());
    }

    @Test
    public void aNewerConfigurationIsLoadedAndKeptAndTasksAreFetched() throws Exception {
        ReportServer server = startReportServer();
        Files.write(new File(server.getFolder(), "configs/2.cfg").toPath(), exampleConfig(2));
        Files.write(new File(server.getFolder(), "tasks/7.task").toPath(), "[{\"type\":\"speedtest\"}]".getBytes());

        activeSdk();
        await(() -> TMCoreMediator.getConfig().getConfigId() == 2 && AppPrefs.getTaskDefId() == 7);

        freshCore();
        startedSdk();
        assertEquals(2, TMCoreMediator.getConfig().getConfigId());
    }

    @Test
    public void theServerDisablesTheSdkRemotelyAndLiftsItLater() throws Exception {
        ReportServer server = startReportServer();
        activeSdk();
        await(() -> server.getMessages().length == 1);

        Files.write(new File(server.getFolder(), "configs/1963081302.cfg").toPath(), new byte[0]);
        upload();
        await(NetPerformContext::isDisabledRemotely);
        assertFalse(TMCoreMediator.isRunning());
        await(() -> server.getMessages().length == 3);

        // Four days later the heartbeat alarm sends again; the server now holds the lifting code.
        Files.write(new File(server.getFolder(), "configs/1989110901.cfg").toPath(), new byte[0]);
        moveClock(4 * 24 * 60 * 60 * 1000L);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        await(NetPerformContext::isDataCollectionActive);
        assertFalse(NetPerformContext.isDisabledRemotely());
        assertTrue(TMCoreMediator.isRunning());
        // The heartbeat that tells the server the SDK is back.
        await(() -> server.getMessages().length == 5);
    }
}
