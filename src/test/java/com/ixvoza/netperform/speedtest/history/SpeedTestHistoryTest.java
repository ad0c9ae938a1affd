package com.ixvoza.netperform.speedtest.history;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.v.speedtest.SpeedTestHistoryManager;
import com.tm.v.speedtest.SpeedTestResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The public history over the results the engine stores.
 */
public class SpeedTestHistoryTest extends HostTestBase {

    /**
     * A result as the engine stores it: download and upload speed, ICMP and HTTP ping minimum and
     * the network (transport 1 is Wi-Fi).
     */
    private static SpeedTestResult stored(long time, int download, int upload, double icmp, double http, int transport) {
        SpeedTestResult result = new SpeedTestResult(time);
        result.setPingCount(download);
        result.setSampleCount(upload);
        result.setDownloadThroughput(icmp);
        result.setUploadThroughput(http);
        result.setConnectionPort(transport);
        SpeedTestHistoryManager.storeResult(result);
        return result;
    }

    /**
     * The host's start and opt-in, then three results (by date, download, upload, ping and network
     * each in another order).
     */
    private void threeStoredResults() throws Exception {
        startedSdk();
        NetPerformContext.start(null);
        await(NetPerformContext::isDataCollectionActive);
        stored(1000L, 5000, 100, 30, 20, 1);
        stored(2000L, 1000, 900, 10, 40, 0);
        stored(3000L, 3000, 500, 50, 60, 1);
    }

    private static List<Long> times(List<SpeedTestEntry> entries) {
        List<Long> times = new ArrayList<>();
        for (SpeedTestEntry entry : entries) {
            times.add(entry.getTime());
        }
        return times;
    }

    @Test
    public void historyListsFindsAndDeletesStoredResults() throws Exception {
        threeStoredResults();
        SpeedTestHistory.saveSpeedTest(new SpeedTestEntry());

        List<SpeedTestEntry> entries = SpeedTestHistory.getSpeedTests();
        assertEquals(4, entries.size());
        SpeedTestEntry second = SpeedTestHistory.getEntryByTimestamp(2000L);
        assertEquals(900, second.getUplinkThroughput());
        assertEquals(10, second.getPingMin(), 0);
        assertEquals(SpeedTestEntry.NetworkType.MOBILE, second.getNetworkType());

        SpeedTestHistory.deleteSpeedTestEntry(second);
        assertNull(SpeedTestHistory.getEntryByTimestamp(2000L));
        SpeedTestHistory.deleteSpeedTestEntries(Collections.singletonList(SpeedTestHistory.getEntryByTimestamp(1000L)));
        assertEquals(2, SpeedTestHistory.getSpeedTests().size());
        SpeedTestHistory.clearSpeedTests();
        assertEquals(0, SpeedTestHistory.getSpeedTests().size());
    }

    @Test
    public void theComparatorOrdersByEachSortOrder() throws Exception {
        threeStoredResults();
        List<SpeedTestEntry> entries = SpeedTestHistory.getSpeedTests();

        Object[][] expected = {
                {SpeedTestEntryComparator.SortOrder.ORDER_BY_DATE, Arrays.asList(3000L, 2000L, 1000L)},
                // Wi-Fi first; the sort keeps the order of equals (here: by date).
                {SpeedTestEntryComparator.SortOrder.ORDER_BY_NETWORK, Arrays.asList(3000L, 1000L, 2000L)},
                {SpeedTestEntryComparator.SortOrder.ORDER_BY_DOWNLOAD, Arrays.asList(1000L, 3000L, 2000L)},
                {SpeedTestEntryComparator.SortOrder.ORDER_BY_UPLOAD, Arrays.asList(2000L, 3000L, 1000L)},
                {SpeedTestEntryComparator.SortOrder.ORDER_BY_PING, Arrays.asList(2000L, 1000L, 3000L)},
        };
        for (Object[] order : expected) {
            Collections.sort(entries, new SpeedTestEntryComparator((SpeedTestEntryComparator.SortOrder) order[0]));
            assertEquals(order[0].toString(), order[1], times(entries));
        }
    }
}
