package com.tm.usage.limit;

import com.ixvoza.netperform.HostTestBase;
import com.tm.prefs.AppPrefs;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stored limits, as the limit checks save and the worker's start loads them.
 */
public class LimitStoreTest extends HostTestBase {

    @Test
    public void savingNoLimitsClearsTheStoredOnes() throws Exception {
        startedSdk();
        LimitStore store = new LimitStore();
        AppPrefs.setLimitsVoice("[{\"type\":1,\"id\":1,\"limit\":60}]");
        AppPrefs.setLimitsData("[{\"type\":0,\"id\":2,\"limit\":1000}]");
        AppPrefs.setLimitsSms("[{\"type\":2,\"id\":3,\"limit\":4}]");
        assertEquals(1, store.loadCallLimits().size());

        store.saveCallLimits(new ArrayList<CallLimit>());
        store.saveDataLimits(new ArrayList<DataLimit>());
        store.saveSmsLimits(new ArrayList<SmsLimit>());
        assertTrue(store.loadCallLimits().isEmpty());
        assertTrue(store.loadDataLimits().isEmpty());
        assertTrue(store.loadSmsLimits().isEmpty());
    }
}
