package com.tm.signal;

import android.content.Intent;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signal readings set through the telephony shadow, recorded by the histogram trace (while the
 * screen is on) and the strength trace.
 */
public class SignalTraceTest extends HostTestBase {

    private ShadowTelephonyManager telephony;

    @Test
    public void gsmReadingsGoIntoTheHistogramBlockAndTheScore() throws Exception {
        startRadio();
        signal(-85);
        moveClock(1000);
        signal(-95);
        moveClock(1000);
        signal(-95);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        assertTrue(text, text.matches(".*SIGNALHISTO\\{v\\{2}h\\{nw\\{0}ch\\{2621;.*e\\{-85\\|1}.*"));
        assertTrue(text, text.matches(".*SIGNALHISTO.*e\\{-95\\|1}.*"));
        // -85 dBm and -95 dBm score high on the mobile LTE curve; time on "off" would lower it.
        double score = SignalStrengthTrace.getInstance().getTransmissionScore();
        assertTrue(String.valueOf(score), score > 80 && score < 100);

        StringBuilder next = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(next);
        assertFalse(next.toString(), next.toString().contains("e{-85"));
    }

    @Test
    public void unknownLevelsShareOneBucketAndStoredTimeIsRestoredPerNetworkKey() throws Exception {
        startRadio();
        signal(-85);
        moveClock(1000);
        // No GSM value: the reading is unknown, and the screen goes off before a known one.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        settle();
        moveClock(1000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        assertTrue(trace.toString(), trace.toString().matches(".*SIGNALHISTO.*e\\{-85\\|1}.*"));
        assertTrue(trace.toString(), trace.toString().matches(".*SIGNALHISTO.*e\\{-1\\|1}.*"));

        // One second on mobile LTE at -85 dBm (score 0.97), one second off.
        SignalStrengthTrace strength = SignalStrengthTrace.getInstance();
        assertEquals(48.6, strength.getTransmissionScore(), 0.1);
        assertTrue(strength.isReady());
        strength.process(TMCoreMediator.getDataStore());
        // A new trace starts from the rows of the last 48 hours.
        ReflectionHelpers.setStaticField(SignalStrengthTrace.class, "instance", null);
        assertEquals(48.6, SignalStrengthTrace.getInstance().getTransmissionScore(), 0.1);
    }

    /**
     * With two SIMs the signal is read from the registered cell's own strength (WCDMA RSCP, LTE
     * RSRP) rather than from the platform's summary.
     */
    @Test
    public void withTwoSimsEachTechnologyIsReadFromTheRegisteredCell() throws Exception {
        startRadio();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        TMCoreMediator.getInstance().refreshSession();

        cellSignal(CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                .setMcc("262").setMnc("01").setLac(300).setCid(999).build()).setCellSignalStrength(
                CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-95).build()).build());
        cellSignal(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("262").setMnc("01").setTac(100).setCi(12345).build()).setCellSignalStrength(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        assertTrue(text, text.matches(".*h\\{nw\\{0}ch\\{2621;300;999;3}dt\\{[^}]*}e\\{-95\\|1}}.*"));
        assertTrue(text, text.matches(".*h\\{nw\\{0}ch\\{2621;100;12345;13}dt\\{[^}]*}e\\{-100\\|1}}.*"));
    }

    private void cellSignal(CellInfo cell) throws Exception {
        telephony.setAllCellInfo(Collections.singletonList(cell));
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        settle();
        moveClock(1000);
    }

    private void startRadio() throws Exception {
        startedSdk();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("26201");
        telephony.setSimOperator("26201");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
    }


    private void signal(int rssi) throws Exception {
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
        settle();
    }
}
