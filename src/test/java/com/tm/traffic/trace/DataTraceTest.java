package com.tm.traffic.trace;

import android.content.Intent;

import com.ixvoza.netperform.HostTestBase;
import com.tm.monitor.TMCoreMediator;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The per-app traffic trace.
 */
public class DataTraceTest extends HostTestBase {

    /**
     * A tracked app is removed: its entry moves to a slot from 100000 up and stays in the trace.
     */
    @Test
    public void aRemovedPackageKeepsItsTrafficHistory() throws Exception {
        startedSdk();
        TMCoreMediator.getFeatureFlags().updateFromJson(new JSONObject().put("flag.data.apps.cleanup", 1));
        try {
            shadowOf(app.getPackageManager()).setNameForUid(10123, "com.example.gone");
            TMCoreMediator.getDataStore().insertTrace(10123, "com.example.gone", "Gone", false, true, true, false);
            DataTrace trace = new DataTrace();
            trace.restoreFromDatabase(TMCoreMediator.getDataStore());
            assertNotNull(trace.getEntryMap().get(10123));

            shadowOf(app.getPackageManager()).setNameForUid(10123, null);
            trace.onPackageRemoved(new Intent(Intent.ACTION_PACKAGE_REMOVED).putExtra(Intent.EXTRA_UID, 10123));

            boolean kept = false;
            for (UidTraceEntries entry : trace.getEntryMap().values()) {
                kept |= entry.getUid() >= 100000;
            }
            assertTrue(trace.getEntryMap().keySet().toString(), kept);
        } finally {
            TMCoreMediator.getFeatureFlags().updateFromJson(new JSONObject().put("flag.data.apps.cleanup", 0));
        }
    }
}
