package com.tm.usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.ixvoza.netperform.HostTestBase;
import com.report.tools.TransmitQueue;
import com.tm.monitor.TMCoreMediator;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification and screen usage blocks of the upload, from the platform's usage events
 * since the last report. The platform clock (com.tm.platform) is instrumented.
 */
@Config(instrumentedPackages = "com.tm.platform")
public class UsageEventsTest extends HostTestBase {

    private static final long SECOND = 1000L;

    /**
     * Interactions with a package less than 2 s apart count once; a screen session runs from
     * screen on to screen off. Each block covers the events since the previous upload.
     */
    @Test
    public void usageEventsGiveTheNotificationAndScreenBlocks() throws Exception {
        long hour = 3600 * SECOND;
        long start = (System.currentTimeMillis() / hour + 1) * hour;
        SystemClock.setCurrentTimeMillis(start);
        activeSdk();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent("com.example.chat", start + 10 * SECOND, UsageEvents.Event.USER_INTERACTION);
        usage.addEvent("com.example.chat", start + 11 * SECOND, UsageEvents.Event.USER_INTERACTION);
        usage.addEvent("com.example.chat", start + 20 * SECOND, UsageEvents.Event.USER_INTERACTION);
        usage.addEvent("android", start + 30 * SECOND, UsageEvents.Event.SCREEN_INTERACTIVE);
        usage.addEvent("android", start + 90 * SECOND, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        SystemClock.setCurrentTimeMillis(start + 120 * SECOND);

        TMCoreMediator.getInstance().requestTransmit(null);
        await(() -> TransmitQueue.texts().size() == 2);
        String trace = TransmitQueue.texts().get(1);
        String chat = Base64.encodeToString("com.example.chat".getBytes(), Base64.NO_WRAP);
        assertTrue(trace, trace.matches(".*\\{\"Notifications\":\\{[^}]*\"aggregates\":\\{\"type\":1,\"entry\":\\{\"key\":\\{\"package\":\""
                + chat + "\"[^}]*},\"cnt\":2}}}}.*"));
        assertTrue(trace, trace.matches(".*\\{\"screenusage\":\\{[^}]*\"aggregates\":\\{\"type\":2,\"entry\":\\{\"key\":\\{[^}]*},\"cnt\":1,\"dur\":60000}}}}.*"));

        SystemClock.setCurrentTimeMillis(start + 240 * SECOND);
        TMCoreMediator.getInstance().requestTransmit(null);
        await(() -> TransmitQueue.texts().size() == 3);
        assertTrue(TransmitQueue.texts().get(2).contains("\"aggregates\":{\"type\":1}}}"));
    }
}
