package com.tm.ril.cache;

import android.util.Base64;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The RIL event log the worker keeps. The host gives neither the companion provider nor a usable
 * shell command, so the checker ends on NOT_AVAILABLE and the block carries no events.
 */
public class RilLogTraceTest extends HostTestBase {

    @Test
    public void withoutProviderOrShellTheLogIsNotAvailableAndItsBlockIsEmpty() throws Exception {
        startedSdk();
        RilLogTrace log = ReflectionHelpers.getField(TMCoreMediator.getWorker(), "rilLogTrace");
        await(() -> log.getState() == AvailabilityChecker.State.NOT_AVAILABLE);
        assertNull(log.fetchStoredLog());
        assertEquals(Long.valueOf(-1), log.takeSnapshot(0, Long.MAX_VALUE - 5000).getEarliestConnectTime());

        long before = System.currentTimeMillis();
        StringBuilder trace = new StringBuilder();
        TMCoreMediator.getWorker().appendTrace(trace);
        // The block's time is kept as the start of the next one.
        assertTrue(AppPrefs.getRilLogAppendTimestamp(0) >= before);
        // The failed shell check is in the error statistics.
        String message = Base64.encodeToString("java.lang.IllegalArgumentException: Empty command".getBytes(), Base64.NO_WRAP);
        assertTrue(trace.toString(), trace.toString().contains(message));
    }
}
