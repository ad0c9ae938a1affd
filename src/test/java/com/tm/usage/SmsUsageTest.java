package com.tm.usage;

import android.Manifest;
import android.app.job.JobParameters;
import android.os.SystemClock;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.report.tools.TransmitQueue;
import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.tm.thread.ThreadPools;
import com.tm.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS counting from the platform's SMS store at the worker's wake-ups, the SMS usage per day and
 * the SMS limits. The platform clock (com.tm.platform) is instrumented: the run starts at noon
 * of the next day.
 */
@Config(instrumentedPackages = "com.tm.platform")
public class SmsUsageTest extends HostTestBase {

    private static final long MINUTE = 60 * 1000L;
    private SmsStore sms;
    private long noon;

    @Before
    public void smsStore() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        day.set(Calendar.HOUR_OF_DAY, 12);
        noon = DateUtils.startOfDay(day.getTimeInMillis()) + 12 * 60 * MINUTE;
        SystemClock.setCurrentTimeMillis(noon);
        sms = Robolectric.buildContentProvider(SmsStore.class).create("sms").get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    }

    /**
     * The worker's wake-up runs on the computation thread; it is done when a task queued after it
     * has run.
     */
    public static void wakeUpAt(long time) throws Exception {
        SystemClock.setCurrentTimeMillis(time);
        JobParameters wakeUp = new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null);
        Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(wakeUp);
        AtomicBoolean done = new AtomicBoolean();
        ThreadPools.getComputationExecutor().schedule(() -> done.set(true));
        await(done::get);
    }

    private static List<UsageHistory.DailyUsage> usageOfDays(long from, long to) throws Exception {
        final AtomicReference<List<UsageHistory.DailyUsage>> days = new AtomicReference<>();
        new UsageHistory().fetchUsage(new UsageHistory.UsageCallback() {
            public void onStart() {
            }

            public void onResult(List<UsageHistory.DailyUsage> usage) {
                days.set(usage);
            }
        }, from, to);
        await(() -> days.get() != null);
        return days.get();
    }

    @Test
    public void sentReceivedAndFailedMessagesAreCountedAndReported() throws Exception {
        activeSdk();
        SmsStore.add(sms, 2, noon + MINUTE, 200, 0);
        SmsStore.add(sms, 2, noon + MINUTE, 10, 0);
        SmsStore.add(sms, 1, noon + 2 * MINUTE, 10, 0);
        SmsStore.add(sms, 5, noon + 3 * MINUTE, 10, 7);
        wakeUpAt(noon + 15 * MINUTE);

        // The SMS block goes with the next message (kept in the queue: no server runs).
        TMCoreMediator.getInstance().requestTransmit(null);
        await(() -> TransmitQueue.texts().toString().contains("sms{"));
        // A message longer than 160 characters counts once per part; failed ones by error code.
        assertTrue(TransmitQueue.texts().toString().matches(".*sms\\{e\\{[^}]*#3#0#3#[^}]*}e\\{[^}]*#3#1#1#[^}]*}e\\{[^}]*#4#7#1#.*"));
        UsageHistory.DailyUsage today = usageOfDays(noon, DateUtils.endOfDay(noon)).get(0);
        assertEquals(3, today.sent.getTotal());
        assertEquals(1, today.received.getTotal());
    }

    /**
     * Each wake-up counts the messages since the previous one; a range across midnight is split
     * at midnight, so each message counts on its own day.
     */
    @Test
    public void eachMessageIsCountedOnceOnItsDay() throws Exception {
        activeSdk();
        SmsStore.add(sms, 2, noon + 60 * MINUTE, 10, 0);
        SmsStore.add(sms, 1, noon + 23 * 60 * MINUTE, 10, 0);
        wakeUpAt(noon + 24 * 60 * MINUTE);
        SmsStore.add(sms, 1, noon + 25 * 60 * MINUTE, 10, 0);
        wakeUpAt(noon + 26 * 60 * MINUTE);

        List<UsageHistory.DailyUsage> days = usageOfDays(noon, DateUtils.endOfDay(noon + 24 * 60 * MINUTE));
        assertEquals(2, days.size());
        assertEquals(1, days.get(0).sent.getTotal());
        assertEquals(0, days.get(0).received.getTotal());
        assertEquals(0, days.get(1).sent.getTotal());
        assertEquals(2, days.get(1).received.getTotal());
    }

    /**
     * A weekly limit of 4 sent messages with a warning at 50 %: the warning at 2, the limit at 4,
     * each kept with the stored limit.
     */
    @Test
    public void theSmsLimitWarnsAndThenReachesItsLimit() throws Exception {
        startedSdk();
        AppPrefs.setLimitsSms("[{\"type\":2,\"loc\":0,\"bs\":2,\"startts\":" + DateUtils.startOfDay(noon)
                + ",\"id\":5,\"warnperc\":50,\"dir\":0,\"limit\":4}]");
        NetPerformContext.start(null);
        await(NetPerformContext::isDataCollectionActive);

        SmsStore.add(sms, 2, noon + MINUTE, 10, 0);
        SmsStore.add(sms, 2, noon + 2 * MINUTE, 10, 0);
        wakeUpAt(noon + 15 * MINUTE);
        await(() -> AppPrefs.getLimitsSms().contains("\"warnreached\":1"));
        assertTrue(AppPrefs.getLimitsSms().contains("\"limitreached\":0"));

        SmsStore.add(sms, 2, noon + 16 * MINUTE, 10, 0);
        wakeUpAt(noon + 30 * MINUTE);
        SmsStore.add(sms, 2, noon + 31 * MINUTE, 330, 0);
        wakeUpAt(noon + 45 * MINUTE);
        await(() -> AppPrefs.getLimitsSms().contains("\"limitreached\":1"));
        assertTrue(AppPrefs.getLimitsSms().contains("\"warnreached\":1"));
    }

    /**
     * A limit whose period has ended starts a new period on the following day, with its notices
     * cleared, so the new period warns again.
     */
    @Test
    public void anEndedPeriodStartsAgainAndWarnsAgain() throws Exception {
        startedSdk();
        long yesterday = DateUtils.startOfDay(noon) - 24 * 60 * MINUTE;
        AppPrefs.setLimitsSms("[{\"type\":2,\"loc\":0,\"bs\":0,\"numday\":1,\"startts\":" + yesterday
                + ",\"id\":6,\"warnperc\":50,\"dir\":0,\"limit\":4,\"warnreached\":1,\"limitreached\":1}]");
        NetPerformContext.start(null);
        await(NetPerformContext::isDataCollectionActive);

        SmsStore.add(sms, 2, noon + MINUTE, 330, 0);
        wakeUpAt(noon + 15 * MINUTE);
        await(() -> AppPrefs.getLimitsSms().contains("\"startts\":" + DateUtils.startOfDay(noon) + ","));
        assertTrue(AppPrefs.getLimitsSms().contains("\"warnreached\":1"));
        assertTrue(AppPrefs.getLimitsSms().contains("\"limitreached\":0"));
    }
}
