package com.tm.stats;

import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.data.NetPerformData;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-service, emergency-only and out-of-service time as the service-state monitor reports it,
 * with the service state and the SIM state set through the telephony shadow.
 */
public class ServiceStateStatsTest extends HostTestBase {

    private ShadowTelephonyManager telephony;

    @Test
    public void timeInEachStateGivesTheCoverageAndTheReport() throws Exception {
        startInService();
        NetPerformContext.start(null);
        NetPerformData data = NetPerformData.getInstance();

        SystemClock.sleep(Duration.ofMinutes(30).toMillis());
        service(ServiceState.STATE_OUT_OF_SERVICE);
        SystemClock.sleep(Duration.ofMinutes(10).toMillis());
        service(ServiceState.STATE_EMERGENCY_ONLY);
        SystemClock.sleep(Duration.ofMinutes(10).toMillis());
        service(ServiceState.STATE_IN_SERVICE);

        // 30 of 50 minutes in service.
        assertEquals(60.0, data.getNetworkCoverage(), 0.1);
        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        assertTrue(trace.toString(), trace.toString().contains("qos{1800#600#600#0#0}"));
        // The report gives the time since the last one.
        SystemClock.sleep(Duration.ofMinutes(5).toMillis());
        StringBuilder next = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(next);
        assertTrue(next.toString(), next.toString().contains("qos{300#0#0#0#0}"));
    }

    @Test
    public void timeWithoutAReadySimIsNotCounted() throws Exception {
        startInService();
        QosTracker qos = TMCoreMediator.getInstance().getQosTracker();

        SystemClock.sleep(Duration.ofMinutes(10).toMillis());
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        service(ServiceState.STATE_OUT_OF_SERVICE);
        SystemClock.sleep(Duration.ofMinutes(20).toMillis());
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // The first state with the SIM back only starts the clock.
        service(ServiceState.STATE_OUT_OF_SERVICE);
        SystemClock.sleep(Duration.ofMinutes(10).toMillis());
        service(ServiceState.STATE_IN_SERVICE);

        assertEquals(0.0, qos.calcInServicePercent(), 0.1);
        String report = qos.buildReport().toString();
        assertTrue(report, report.startsWith("qos{0#0#600#0#"));
    }

    @Test
    public void aTrackerStartedInServiceCountsFromItsStartNotFromBoot() throws Exception {
        SystemClock.sleep(Duration.ofHours(1).toMillis());
        startInService();
        // A start that finds the phone in service (the SDK's own tracker starts before the
        // phone-state permission is read).
        QosTracker started = new QosTracker();

        SystemClock.sleep(Duration.ofMinutes(10).toMillis());
        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        started.onServiceStateChanged(outOfService);

        String report = started.buildReport().toString();
        assertTrue(report, report.startsWith("qos{600#0#0#0#"));
    }

    @Test
    public void onlyALossOfMoreThanTwoMinutesIsReportedWhenServiceReturns() throws Exception {
        startInService();
        service(ServiceState.STATE_OUT_OF_SERVICE);
        SystemClock.sleep(Duration.ofMinutes(1).toMillis());
        service(ServiceState.STATE_IN_SERVICE);

        String text = traceAfterALossOfThreeMinutes();
        assertEquals(text, 1, text.split("FSL\\{").length - 1);
    }

    @Test
    public void aShortLossThroughEmergencyOnlyLeavesNothingForTheNextLoss() throws Exception {
        startInService();
        // Back in service before the emergency-only segment is written ten seconds later.
        service(ServiceState.STATE_OUT_OF_SERVICE);
        service(ServiceState.STATE_EMERGENCY_ONLY);
        service(ServiceState.STATE_IN_SERVICE);

        String text = traceAfterALossOfThreeMinutes();
        assertFalse(text, text.contains("LNS{"));
    }

    /**
     * A loss of three minutes, then the trace once the segment that closes it is written ten
     * seconds later, with the cell of then; it holds one reported loss.
     */
    private String traceAfterALossOfThreeMinutes() throws Exception {
        service(ServiceState.STATE_OUT_OF_SERVICE);
        SystemClock.sleep(Duration.ofMinutes(3).toMillis());
        service(ServiceState.STATE_IN_SERVICE);
        SystemClock.sleep(Duration.ofSeconds(10).toMillis());
        settle();

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        assertTrue(text, text.matches(".*Ser\\{FSL\\{dt\\{[^}]*}c\\{[^}]*}}FS\\{dt\\{[^}]*}c\\{[^}]*}}}.*"));
        return text;
    }

    @Test
    public void aFinishedDayIsStoredAndCountsOnceRestored() throws Exception {
        startInService();
        QosTracker qos = TMCoreMediator.getInstance().getQosTracker();
        SystemClock.sleep(Duration.ofHours(1).toMillis());
        service(ServiceState.STATE_OUT_OF_SERVICE);
        moveClock(Duration.ofDays(1).toMillis());
        SystemClock.sleep(Duration.ofMinutes(30).toMillis());
        service(ServiceState.STATE_IN_SERVICE);

        // The serializer's cycle stores the finished day.
        assertTrue(qos.isReady());
        qos.process(TMCoreMediator.getDataStore());
        qos.release();
        assertFalse(qos.isReady());

        // The next start restores it.
        QosTracker restarted = new QosTracker();
        restarted.restore(TMCoreMediator.getDataStore());
        double coverage = restarted.calcInServicePercent();
        StringBuilder report = new StringBuilder();
        restarted.appendDailyReport(report);
        // Yesterday: the hour in service and its share of the 30 minutes out of service.
        Matcher day = Pattern.compile("QOS\\{v\\{2}e\\{.+#3600#0#(\\d+)#0}}").matcher(report);
        assertTrue(report.toString(), day.matches());
        int outOfService = Integer.parseInt(day.group(1));
        assertTrue(report.toString(), outOfService <= 1800);
        assertEquals(100.0 * 3600 / (3600 + outOfService), coverage, 0.1);
    }

    private void startInService() throws Exception {
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        telephony.setServiceState(inService);
        startedSdk();
        settle();
    }

    private void service(int state) throws Exception {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        telephony.setServiceState(serviceState);
        settle();
    }

}
