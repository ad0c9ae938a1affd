package com.tm.telemetry;

import android.content.Intent;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixvoza.netperform.HostTestBase;
import com.tm.cell.CellRecord;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The registered cells set through the telephony shadow, as the worker's cell collector keeps
 * them and the signal histogram block lists them.
 */
public class CellsTest extends HostTestBase {

    private ShadowTelephonyManager telephony;

    @Test
    public void cellsOfEachTechnologyAreKeptAndListed() throws Exception {
        startWithScreenOn();
        cell(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("262").setMnc("01").setTac(100).setCi(12345).build()).build(), TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("100#12345", kept("2621").getCellState().toString());
        cell(CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                .setMcc("262").setMnc("01").setLac(200).setCid(678).build()).build(), TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("200#678", kept("2621").getCellState().toString());
        cell(CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                .setMcc("262").setMnc("01").setLac(300).setCid(999).build()).build(), TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("300#999", kept("2621").getCellState().toString());
        // A CDMA cell has no operator code: it is kept beside the GSM-family one.
        cell(new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0L, new CellIdentityCdma(5, 7, 9, 100, 200, "op", "op"),
                new CellSignalStrengthCdma(-80, -10, -90, -8, 5)), TelephonyManager.NETWORK_TYPE_1xRTT);
        assertEquals("7#5#9#100#200", kept("").getCellState().toString());
        assertEquals("300#999", kept("2621").getCellState().toString());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        String trace = trace();
        assertTrue(trace, trace.contains("ch{2621;100;12345;13}"));
        assertTrue(trace, trace.contains("ch{2621;200;678;16}"));
        assertTrue(trace, trace.contains("ch{2621;300;999;3}"));
    }

    @Test
    public void servingCellsAreCountedEachTimeTheyAreEntered() throws Exception {
        startWithScreenOn();
        location(1, 11);
        location(2, 22);
        location(1, 11);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        String trace = trace();
        assertTrue(trace, trace.matches(".*cc\\{hash\\{2621;1;11;\\d+}cnt\\{2}}.*"));
        assertTrue(trace, trace.matches(".*cc\\{hash\\{2621;2;22;\\d+}cnt\\{1}}.*"));
        // Each cell's time is in its own histogram.
        assertEquals(trace, 1, trace.split("ch\\{2621;1;11;").length - 1);
        assertEquals(trace, 1, trace.split("ch\\{2621;2;22;").length - 1);
    }

    private void startWithScreenOn() throws Exception {
        startedSdk();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("26201");
        telephony.setSimOperator("26201");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
    }

    private void cell(CellInfo info, int networkType) throws Exception {
        telephony.setNetworkType(networkType);
        telephony.setAllCellInfo(Collections.singletonList(info));
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build())).build());
        settle();
        // Only spans of whole seconds go into the histograms.
        moveClock(1000);
    }

    private void location(int lac, int cid) throws Exception {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        telephony.setCellLocation(location);
        settle();
        moveClock(1000);
    }

    private static CellRecord kept(String operator) {
        for (CellRecord record : TMCoreMediator.getWorker().getSignalCollector().getCells()) {
            if (record.getCellState().getOperator().getOperator().equals(operator)) {
                return record;
            }
        }
        throw new AssertionError("no cell of " + operator);
    }

    private static String trace() {
        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        return trace.toString();
    }
}
