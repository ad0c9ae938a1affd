package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.speedtest.history.SpeedTestEntry;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.report.tools.ServerMessage;
import com.tm.monitor.TMCoreMediator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public speed test against the stand-in server, from the example host's start.
 */
public class SpeedTestTest extends HostTestBase {

    /**
     * The stand-in's link rate of one connection, in kbit/s (8 KiB a millisecond).
     */
    static final int LINK_KBITS = 8 * 1024 * 8;

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    SpeedTestRecorder recorder;

    /**
     * The host's start and opt-in, then a builder with the host's listener.
     */
    SpeedTestBuilder optedInBuilder() throws Exception {
        startedSdk();
        NetPerformContext.start(null);
        await(NetPerformContext::isOptedIn);
        return builder();
    }

    SpeedTestBuilder builder() {
        recorder = new SpeedTestRecorder(app);
        return new SpeedTestBuilder(app, recorder);
    }

    static SpeedTestBuilder onlyHttpPing(SpeedTestBuilder builder) {
        builder.setDownloadEnabled(false);
        builder.setUploadEnabled(false);
        builder.setPingIcmpEnabled(false);
        builder.setWebPageTestEnabled(false);
        return builder;
    }

    /**
     * Starts the test and runs the main looper in real time (its clock follows the wall clock)
     * until the test has ended.
     */
    void run(SpeedTest test) throws Exception {
        test.startSpeedtest();
        runUntil(() -> recorder.ended(), 30000);
        assertTrue(recorder.calls.toString(), recorder.ended());
    }

    static void runUntil(Callable<Boolean> condition, long maxMs) throws Exception {
        long last = System.nanoTime();
        for (long end = last + maxMs * 1000000L; last < end && !condition.call(); ) {
            Thread.sleep(5);
            long now = System.nanoTime();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS);
            last = now;
        }
    }

    /**
     * The device's last known location, fixed now.
     */
    Location locatedDevice() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        return location;
    }

    List<String> requestsFor(ReportServer server, String path) {
        synchronized (server.getSpeedTestRequests()) {
            return Arrays.asList(server.getSpeedTestRequests().stream().filter(r -> r.endsWith(path)).toArray(String[]::new));
        }
    }

    @Test
    public void speedTestMeasuresTheStandInsTransfers() throws Exception {
        ReportServer server = new ReportServer(8089, tempFolder.getRoot()).start();
        try {
            SpeedTest test = optedInBuilder().build();
            Location location = locatedDevice();
            run(test);

            List<String> calls = recorder.calls;
            assertEquals(Arrays.asList("server request", "server request done", "started"), calls.subList(0, 3));
            assertEquals("finished", calls.get(calls.size() - 1));
            int previous = 0;
            for (SpeedTest.TaskType task : new SpeedTest.TaskType[]{SpeedTest.TaskType.DOWNLOAD,
                    SpeedTest.TaskType.UPLOAD, SpeedTest.TaskType.PING_HTTP, SpeedTest.TaskType.PING_ICMP,
                    SpeedTest.TaskType.WEBSITE}) {
                int start = calls.indexOf("start " + task);
                int progress = calls.indexOf("progress " + task);
                int finish = calls.indexOf("finish " + task);
                assertTrue(calls.toString(), previous < start && start < progress && progress < finish);
                previous = finish;
            }
            for (TaskResult result : recorder.results) {
                assertTrue(result.toString(), result.isValid());
            }

            // Download and upload: the stand-in's bytes over the measured time, at most the rate
            // of the two connections.
            double download = test.getDLResult().getThroughput();
            double upload = test.getULResult().getThroughput();
            assertTrue("DL " + download, download > 0 && download < 3 * LINK_KBITS);
            assertTrue("UL " + upload, upload > 0 && upload < 3 * LINK_KBITS);
            assertTrue(requestsFor(server, "testvec_08192.bin").size() >= 2);
            assertEquals(2, requestsFor(server, ".php").size());

            // HTTP ping: five fetches of the small file; ICMP ping: the system ping's own figures.
            assertEquals(5, requestsFor(server, "/testfolder/smallfile.gif").size());
            assertNotNull(test.getHttpPingResult());
            assertEquals("127.0.0.1", recorder.pingDetails.getModelName());
            assertTrue(recorder.pingDetails.getHostName(), recorder.pingDetails.getUploadSpeed() > 0
                    && recorder.pingDetails.getAveragePing() >= recorder.pingDetails.getUploadSpeed());
            assertNotNull(test.getPingResult());

            assertEquals(Collections.singletonList("GET /testpage_km/"), requestsFor(server, "/testpage_km/"));
            assertTrue(test.getWebResult().getLoadingTimeSeconds() > 0);

            assertTrue(test.getUniqueSpeedTestId(), test.getUniqueSpeedTestId().startsWith("android_"));
            assertEquals("http://127.0.0.1:8089", test.getSpeedtestServerURL(SpeedTest.TaskType.UPLOAD));
            assertEquals("LO", test.getSpeedtestServerIsoCountryCode(SpeedTest.TaskType.DOWNLOAD));
            assertEquals(location.getLatitude(), test.getLocation().getLatitude(), 0);
            assertNotNull(test.getTimestamp());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theFinishedResultIsStoredAndSentAsASpeedTestMessage() throws Exception {
        ReportServer server = new ReportServer(8089, tempFolder.getRoot()).start();
        try {
            SpeedTestBuilder builder = onlyHttpPing(optedInBuilder());
            builder.setDownloadEnabled(true);
            SpeedTest test = builder.build();
            Location location = locatedDevice();
            // The opt-in report reached the server; the next ones find no server and are kept.
            await(() -> server.getMessages().length == 1);
            TMCoreMediator.getConfig().put("core.lz.01", "http://127.0.0.1:9");
            TMCoreMediator.getConfig().put("core.lz.02", "http://127.0.0.1:9");
            run(test);

            List<SpeedTestEntry> entries = SpeedTestHistory.getSpeedTests();
            assertEquals(1, entries.size());
            SpeedTestEntry entry = entries.get(0);
            assertEquals(test.getTimestamp().longValue(), entry.getTime());
            assertEquals(test.getDLResult().getThroughput(), entry.getDownlinkThroughput(), 0);
            assertEquals(location.getLongitude(), entry.getLongitude(), 0);

            await(() -> TMCoreMediator.getDataStore().countTxMessages() == 1);
            ServerMessage message = new ServerMessage();
            assertTrue(TMCoreMediator.getDataStore().loadTxMessage(message));
            assertEquals(ServerMessage.MessageType.SPEEDTEST, message.getMessageType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void disabledTasksAreSkipped() throws Exception {
        ReportServer server = new ReportServer(8089, tempFolder.getRoot()).start();
        try {
            SpeedTest test = onlyHttpPing(optedInBuilder()).build();
            run(test);

            assertEquals(Arrays.asList("server request", "server request done", "started", "start PING_HTTP"),
                    recorder.calls.subList(0, 4));
            assertEquals(Arrays.asList("finish PING_HTTP", "finished"),
                    recorder.calls.subList(recorder.calls.size() - 2, recorder.calls.size()));
            assertEquals(5, server.getSpeedTestRequests().size());
            assertEquals(null, test.getDLResult());
            assertEquals(null, test.getWebResult());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsTheTestAndKeepsNoResult() throws Exception {
        ReportServer server = new ReportServer(8089, tempFolder.getRoot()).start();
        try {
            SpeedTest test = optedInBuilder().build();
            test.startSpeedtest();
            runUntil(() -> recorder.calls.contains("progress DOWNLOAD"), 5000);
            test.cancelSpeedtest();
            runUntil(() -> false, 2000);

            assertEquals(0, TMCoreMediator.getDataStore().loadSpeedtests(0).length);
            assertEquals(Collections.emptyList(), requestsFor(server, ".php"));

            assertEquals("cancelled CANCELED_BY_USER", recorder.calls.get(recorder.calls.size() - 1));
            assertFalse(recorder.calls.contains("finished"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTestThatCannotRunSaysWhy() throws Exception {
        startedSdk();
        assertFalse(builder().build().startSpeedtest());
        assertEquals(Collections.singletonList("not started DATA_COLLECTION_INACTIVE"), recorder.calls);

        // No server in the table: the stand-in is not even asked.
        NetPerformContext.start(null);
        await(NetPerformContext::isOptedIn);
        TMCoreMediator.getConfig().getStConfig().put("speedtest_server_url", null);
        run(builder().build());
        assertTrue(recorder.calls.toString(), recorder.calls.contains("not started SERVER_NOT_AVAILABLE"));
        assertFalse(recorder.calls.contains("started"));
    }

    @Test
    public void aServerThatDoesNotAnswerGivesNoThroughput() throws Exception {
        SpeedTestBuilder builder = onlyHttpPing(optedInBuilder());
        builder.setDownloadEnabled(true);
        SpeedTest test = builder.build();
        run(test);

        assertEquals("finished", recorder.calls.get(recorder.calls.size() - 1));
        assertEquals(null, test.getDLResult().getThroughput());
        assertTrue(recorder.calls.contains("finish PING_HTTP"));
    }

    @Test
    public void theServerNearestTheOperatorIsChosenFromTheStandInsList() throws Exception {
        ReportServer server = new ReportServer(8089, tempFolder.getRoot()).start();
        try {
            SpeedTest test = onlyHttpPing(optedInBuilder()).build();
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
            run(test);
            // The stand-in has no list yet: the configuration's own table.
            assertEquals("LO", test.getSpeedtestServerIsoCountryCode(SpeedTest.TaskType.PING_HTTP));

            try (InputStream list = app.getAssets().open("speedtest_servers.cfg")) {
                Files.write(new File(server.getFolder(), "configs/speedtest.cfg").toPath(), list.readAllBytes());
            }
            test = onlyHttpPing(builder()).build();
            run(test);
            assertEquals("DE", test.getSpeedtestServerIsoCountryCode(SpeedTest.TaskType.PING_HTTP));
            assertEquals("http://127.0.0.1:8089", test.getSpeedtestServerURL(SpeedTest.TaskType.PING_HTTP));
        } finally {
            server.stop();
        }
    }
}
