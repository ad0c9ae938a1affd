package com.tm.callrecord.stats;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.data.NetPerformData;
import com.tm.location.LocationTrafficMediator.PlaceType;
import com.tm.monitor.CdrRecord;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The counters a call becomes, and the success ratio read from them.
 */
public class CallStatisticsRulesTest extends HostTestBase {

    private static String counters(List<CdrRecord> records) {
        StringBuilder sb = new StringBuilder();
        for (CdrRecord record : records) {
            sb.append(sb.length() > 0 ? " " : "").append(record.type).append('/').append(record.direction)
                    .append('=').append(record.value);
        }
        return sb.toString();
    }

    @Test
    public void aCallIsCountedUnderItsPlaceAndDirection() throws Exception {
        startedSdk();
        CallStatsBuilder builder = new CallStatsBuilder();
        long start = 1_700_000_000_000L;
        // Call log types: 1 incoming, 2 outgoing, 3 missed.
        assertEquals("0/1=1 1/1=30", counters(builder.statsForCall(start, 30, 1, PlaceType.SPENT_OUT)));
        assertEquals("5/0=1 6/0=30", counters(builder.statsForCall(start, 30, 2, PlaceType.HOME)));
        assertEquals("10/1=1", counters(builder.statsForCall(start, 30, 3, PlaceType.WORK)));
        assertEquals("11/0=1 12/0=30", counters(builder.statsForCall(start, 30, 2, PlaceType.ROAMING)));
        assertEquals("", counters(builder.statsForCall(start, 30, 5, PlaceType.SPENT_OUT)));
        assertEquals(start, builder.statsForCall(start, 30, 1, PlaceType.SPENT_OUT).get(1).timestamp);
    }

    @Test
    public void theSuccessRatioCountsTheLastThirtyDaysInWholePercent() throws Exception {
        activeSdk();
        NetPerformData data = NetPerformData.getInstance();
        assertNull(data.getCallSuccessRatio());

        long now = SystemStats.getCurrentTimeMillis();
        TMCoreMediator.getDataStore().updateCdrs(new CdrRecord[]{
                new CdrRecord(now - 3_600_000L, 0, 0, 20), new CdrRecord(now - 3_600_000L, 5, 1, 10),
                new CdrRecord(now - 3_600_000L, 2, 1, 1),
                // 31 days ago: out of the window.
                new CdrRecord(now - 31 * 86_400_000L, 10, 1, 5)});
        // 1 lost of 30: 100 - 100 / 30 in whole numbers.
        assertEquals(97.0, data.getCallSuccessRatio(), 0.0);
    }
}
