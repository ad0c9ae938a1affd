package com.tm.signal;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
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
        Thread.sleep(1100);
        signal(-95);
        Thread.sleep(1100);
        signal(-95);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();

        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        String text = trace.toString();
        assertTrue(text, text.matches(".*SIGNALHISTO\\{v\\{2}h\\{nw\\{0}ch\\{2621;.*e\\{-85\\|1}.*"));
        assertTrue(text, text.matches(".*SIGNALHISTO.*e\\{-95\\|[12]}.*"));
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
        Thread.sleep(1100);
        // No GSM value: the reading is unknown, and the screen goes off before a known one.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        Thread.sleep(1100);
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

    private void startRadio() throws Exception {
        startedSdk();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("26201");
        telephony.setSimOperator("26201");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
    }


    private void signal(int rssi) {
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
    }
}
