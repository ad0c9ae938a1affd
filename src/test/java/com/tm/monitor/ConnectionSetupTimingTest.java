package com.tm.monitor;

import android.app.job.JobParameters;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.tm.network.NetworkTypes;
import com.tm.thread.ThreadPools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The worker's connection set-up test against core.conntest.url (the stand-in), at most once an
 * hour (the first half an hour after the start).
 */
public class ConnectionSetupTimingTest extends HostTestBase {

    private static void wakeUp() throws Exception {
        JobParameters wakeUp = new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null);
        Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(wakeUp);
        AtomicBoolean done = new AtomicBoolean();
        ThreadPools.getComputationExecutor().schedule(() -> done.set(true));
        await(done::get);
    }

    /**
     * The wake-up after the given time makes the run's next connection test; its result comes back
     * 3 s after the connection.
     */
    private static void connectionTestAfter(Duration time, int count) throws Exception {
        ShadowSystemClock.advanceBy(time);
        wakeUp();
        for (int i = 0; i < 50 && Monitor.countSince(0, NetworkTypes.TransportType.ALL) < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        assertEquals(count, Monitor.countSince(0, NetworkTypes.TransportType.ALL));
    }

    @Test
    public void theWakeUpTimesAConnectionAndRecordsIt() throws Exception {
        startReportServer();
        activeSdk();
        wakeUp();
        // Not yet half an hour since the start: no test.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, Monitor.countSince(0, NetworkTypes.TransportType.ALL));

        connectionTestAfter(Duration.ofMinutes(31), 1);
        assertEquals(0, Monitor.countBefore(0, NetworkTypes.TransportType.ALL));
        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        assertTrue(trace.toString(), trace.toString().contains("ConnSetups{conn{v{2}"));

        // The next one waits for the hour.
        wakeUp();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, Monitor.countSince(0, NetworkTypes.TransportType.ALL));
    }

    /**
     * The data coverage is the share of the connection tests that reached the server.
     */
    @Test
    public void theDataCoverageIsTheShareOfSuccessfulConnectionTests() throws Exception {
        activeSdk();
        NetPerformData data = NetPerformData.getInstance();
        assertNull(data.getDataCoverage());
        // No server yet: the connection fails.
        connectionTestAfter(Duration.ofMinutes(31), 1);
        assertEquals(0.0, data.getDataCoverage(), 0.001);
        startReportServer();
        connectionTestAfter(Duration.ofMinutes(61), 2);
        assertEquals(50.0, data.getDataCoverage(), 0.001);
    }
}
