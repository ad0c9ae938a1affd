package com.ixvoza.netperform;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.report.tools.ServerClient;
import com.tm.heartbeat.HeartBeatManager;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.wifi.WifiCollector;
import com.tm.system.api.TimeProvider;
import com.tm.thread.ThreadPools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in the example host (its manifest and assets) with a fresh core: Robolectric
 * keeps static fields between tests, so the core's singletons are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected Application app;
    private ReportServer reportServer;

    @Before
    public void freshCore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clear(TMCoreMediator.class, "instance", "context", "config", "permissionChecker", "controller",
                "appInfo", "sessionStats", "dataStore", "worker");
        // The registry is built again for this test's application; the core's background threads
        // outlive each test and may read it meanwhile, so its context is never left null.
        Field registryContext = ServiceRegistry.class.getDeclaredField("context");
        registryContext.setAccessible(true);
        registryContext.set(null, app);
        clear(ServiceRegistry.class, "instance");
        clear(Class.forName("com.tm.prefs.Prefs"), "prefs");
        clear(Class.forName("com.tm.v.speedtest.SpeedTestHistoryManager"), "history");
        clear(Class.forName("com.tm.signal.SignalStrengthTrace"), "instance");
        clear(Class.forName("com.tm.wifi.WifiCollector"), "instance");
        Field jobListeners = NetPerformJobService.class.getDeclaredField("listeners");
        jobListeners.setAccessible(true);
        ((java.util.List<?>) jobListeners.get(null)).clear();
        clear(HeartBeatManager.class, "instance");
        clear(WifiCollector.class, "instance");
        // A process has one hub, which registers for the server's replies at start.
        Field transmitListeners = ServerClient.class.getDeclaredField("listeners");
        transmitListeners.setAccessible(true);
        ((java.util.List<?>) transmitListeners.get(null)).clear();
        // The install-time permissions, which the device grants with the app.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // The device is on LTE.
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()
                .setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
    }

    /**
     * Stops the stand-in, then waits for the sends still under way: a send that outlives its test
     * writes its preferences while Robolectric resets the application, and may never return.
     */
    @After
    public void stopReportServer() throws InterruptedException {
        if (reportServer != null) {
            reportServer.stop();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().equals("com.report.tools.TransmitTask")) {
                    thread.join(10000);
                    break;
                }
            }
        }
    }

    /**
     * The stand-in report server, with a new folder, where the example configuration points.
     */
    protected ReportServer startReportServer() throws Exception {
        reportServer = new ReportServer(8089, Files.createTempDirectory("report-server").toFile()).start();
        return reportServer;
    }

    protected static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The started SDK with its collection active (opted in, permissions granted).
     */
    protected NetPerformContext activeSdk() throws Exception {
        NetPerformContext context = startedSdk();
        NetPerformContext.start(null);
        await(NetPerformContext::isDataCollectionActive);
        return context;
    }

    protected void grantRuntimePermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The host's start: the example configuration, init() and the runtime permissions granted.
     */
    protected NetPerformContext startedSdk() throws Exception {
        grantRuntimePermissions();
        // The platform names the subtype of the network it reports ("" for Wi-Fi); the shadow's
        // networks have no name.
        NetworkInfo active = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (active != null && active.getSubtypeName() == null) {
            active.setSubtype(active.getSubtype(), active.getType() == ConnectivityManager.TYPE_MOBILE
                    ? TelephonyManager.getNetworkTypeName(active.getSubtype()) : "");
        }
        NetPerformContext context = new NetPerformContext(app, "netperform.cfg");
        context.init();
        return context;
    }

    /**
     * Runs the main looper until the condition holds (work may pass through background threads).
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Delivers the pending broadcasts, then waits for the work the listeners queued on the
     * computation thread.
     */
    protected static void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        CountDownLatch done = new CountDownLatch(1);
        ThreadPools.getComputationExecutor().schedule(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * The platform's clock, moved on by the given time.
     */
    protected static void moveClock(final long millis) throws Exception {
        Field field = ServiceRegistry.class.getDeclaredField("clock");
        field.setAccessible(true);
        final TimeProvider clock = ServiceRegistry.getClock();
        field.set(getRegistry(), new TimeProvider() {
            public long getCurrentTimeMillis() { return clock.getCurrentTimeMillis() + millis; }
            public long getElapsedRealtime() { return clock.getElapsedRealtime(); }
            public long getUptimeMillis() { return clock.getUptimeMillis() + millis; }
            public long getNanoTime() { return clock.getNanoTime(); }
            public Date getDate() { return new Date(clock.getDate().getTime() + millis); }
        });
    }

    protected static Object getRegistry() throws Exception {
        Field instance = ServiceRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }
}
