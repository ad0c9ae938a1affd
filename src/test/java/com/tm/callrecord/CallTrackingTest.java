package com.tm.callrecord;

import android.Manifest;
import android.app.job.JobParameters;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.report.tools.MessageEncoder;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TimeProvider;
import com.tm.thread.ThreadPools;
import com.tm.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the device makes and takes while the SDK collects, as the platform reports them: the
 * call state (ringing, off-hook, idle) and the call log the dialer writes.
 */
public class CallTrackingTest extends HostTestBase {

    private ShadowTelephonyManager telephony;

    /**
     * The SDK collecting on a device with a call log; its wall clock runs with Robolectric's
     * system clock, which the calls move on.
     */
    private void collectingDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimCountryIso("de");
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
        activeSdk();
        Field registry = ServiceRegistry.class.getDeclaredField("instance");
        Field field = ServiceRegistry.class.getDeclaredField("clock");
        registry.setAccessible(true);
        field.setAccessible(true);
        final TimeProvider clock = ServiceRegistry.getClock();
        final long offset = clock.getCurrentTimeMillis() - SystemClock.elapsedRealtime();
        field.set(registry.get(null), new TimeProvider() {
            public long getCurrentTimeMillis() { return SystemClock.elapsedRealtime() + offset; }
            public long getElapsedRealtime() { return clock.getElapsedRealtime(); }
            public long getUptimeMillis() { return clock.getUptimeMillis(); }
            public long getNanoTime() { return clock.getNanoTime(); }
            public Date getDate() { return new Date(getCurrentTimeMillis()); }
        });
    }

    private void callState(int state, String number, long thenSeconds) {
        telephony.setCallState(state, number);
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(thenSeconds));
    }

    /**
     * The telephony events and the tracker's timers run on the core's computation thread.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(ThreadPools.getComputationExecutor().getHandler().getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    /**
     * An outgoing call of 65 s, then an incoming one answered after 5 s and held for 30 s.
     */
    private void twoCalls() {
        long outgoing = SystemStats.getCurrentTimeMillis();
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "", 65);
        CallLogTrackerTest.addCall(app, outgoing, 65, CallLog.Calls.OUTGOING_TYPE, "0151 23456789");
        callState(TelephonyManager.CALL_STATE_IDLE, "", 2);
        long incoming = SystemStats.getCurrentTimeMillis();
        callState(TelephonyManager.CALL_STATE_RINGING, "+49 30 1234567", 5);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "+49 30 1234567", 30);
        CallLogTrackerTest.addCall(app, incoming, 30, CallLog.Calls.INCOMING_TYPE, "+49 30 1234567");
        callState(TelephonyManager.CALL_STATE_IDLE, "", 2);
        idle();
    }

    private static String uploadTrace() {
        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        return trace.toString();
    }

    private static String hash(String number) {
        return Long.toHexString(MessageEncoder.hashToLong(number.substring(number.length() - 6)));
    }

    @Test
    public void callsGoIntoTheUploadWithTheirPhasesSignalAndNumbers() throws Exception {
        collectingDevice();
        twoCalls();

        String trace = uploadTrace();
        String[] calls = trace.substring(trace.indexOf("CaTv2{")).split("T\\{Tabs\\{");
        assertEquals(trace, 3, calls.length);
        // Dialled: in call only; answered: it rang first.
        assertFalse(calls[1], calls[1].contains("Pre{"));
        assertTrue(calls[1], calls[1].contains("In{Ts{") && calls[1].contains("du{65}") && calls[1].contains("rosig{"));
        assertTrue(calls[2], calls[2].contains("Pre{Ts{") && calls[2].contains("In{Ts{") && calls[2].contains("du{30}"));
        // A second later each call is matched with its call log row, its number classified.
        assertEquals(trace, 3, trace.split("TCRL\\{").length);
        assertTrue(trace, trace.contains("}du{65}ty{2}nr{" + hash("0151 23456789") + "}lo{1}nt{1}ac{}"));
        assertTrue(trace, trace.contains("}du{30}ty{1}nr{" + hash("+49 30 1234567") + "}lo{1}nt{0}ac{+49-30}"));

        assertFalse(uploadTrace().contains("CaTv2{"));
    }

    @Test
    public void callStatisticsComeFromTheRecordedCalls() throws Exception {
        ReportServer server = startReportServer();
        collectingDevice();
        await(() -> server.getMessages().length == 1);
        twoCalls();
        // A call that rang for 10 s and was lost: the call log has no row for it.
        callState(TelephonyManager.CALL_STATE_RINGING, "+49 30 7654321", 10);
        callState(TelephonyManager.CALL_STATE_IDLE, "", 2);
        idle();

        Robolectric.buildService(NetPerformJobService.class).create().get()
                .onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));
        await(() -> server.getMessages().length == 2);

        NetPerformData data = NetPerformData.getInstance();
        assertEquals(50.0, data.getCallSuccessRatio(), 0.0);
        assertEquals(Integer.valueOf(65), data.getCallDurationOutgoingToday());
        final List<TreeMap<Long, Long>> outgoing = new ArrayList<>();
        final List<TreeMap<Long, Long>> incoming = new ArrayList<>();
        data.requestCallDurationOutgoingPast30Days(outgoing::add);
        data.requestCallDurationIncomingPast30Days(incoming::add);
        await(() -> outgoing.size() == 1 && incoming.size() == 1);
        long today = DateUtils.startOfDay(SystemStats.getCurrentTimeMillis());
        assertEquals(Long.valueOf(65), outgoing.get(0).get(today));
        assertEquals(Long.valueOf(30), incoming.get(0).get(today));
    }
}
