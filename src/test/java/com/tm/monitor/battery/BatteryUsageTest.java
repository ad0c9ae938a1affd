package com.tm.monitor.battery;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.ixvoza.netperform.HostTestBase;
import com.ixvoza.netperform.data.BatteryUsageInfo;
import com.ixvoza.netperform.data.NetPerformData;
import com.tm.monitor.TMCoreMediator;
import com.tm.usage.SmsUsageTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

/**
 * The battery history from the battery changes the run broadcasts, through the public query.
 * The platform clock (com.tm.platform) is instrumented, so each reading gets its own time.
 */
@Config(instrumentedPackages = "com.tm.platform")
public class BatteryUsageTest extends HostTestBase {

    private static final long MINUTE = 60 * 1000L;

    private void battery(int level, int status, long at) {
        SystemClock.setCurrentTimeMillis(at);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        ShadowLooper.idleMainLooper();
    }

    private List<Integer> levelsOfPastDays(int days) throws Exception {
        AtomicReference<TreeMap<Long, BatteryUsageInfo>> result = new AtomicReference<>();
        NetPerformData.getInstance().requestBatteryUsage(result::set, days);
        await(() -> result.get() != null);
        List<Integer> levels = new ArrayList<>();
        for (BatteryUsageInfo info : result.get().values()) {
            levels.add(info.getLevel());
        }
        return levels;
    }

    /**
     * A reading is recorded when the status changes or the level moved by more than 4 since the
     * last recorded one.
     */
    @Test
    public void recordedReadingsComeBackFromTheBatteryQuery() throws Exception {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        activeSdk();
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, now + MINUTE);
        battery(76, BatteryManager.BATTERY_STATUS_DISCHARGING, now + 2 * MINUTE);
        battery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, now + 3 * MINUTE);
        battery(75, BatteryManager.BATTERY_STATUS_CHARGING, now + 4 * MINUTE);

        List<Integer> levels = levelsOfPastDays(1);
        assertEquals("[80, 75, 75]", levels.toString());
    }

    /**
     * The query covers the given number of days back from now.
     */
    @Test
    public void theQueryLeavesOutReadingsBeforeItsWindow() throws Exception {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        activeSdk();
        battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING, now + MINUTE);
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, now + 2 * 24 * 60 * MINUTE);

        assertEquals("[60]", levelsOfPastDays(1).toString());
        assertEquals("[90, 60]", levelsOfPastDays(3).toString());
    }

    /**
     * The worker's wake-up writes the history to the store, and a restarted core reads it back.
     */
    @Test
    public void theHistoryOutlivesARestart() throws Exception {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        activeSdk();
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, now + MINUTE);
        battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, now + 2 * MINUTE);
        SmsUsageTest.wakeUpAt(now + 15 * MINUTE);
        await(() -> TMCoreMediator.getDataStore().loadBattery().size() == 2);

        freshCore();
        activeSdk();
        assertEquals("[80, 70]", levelsOfPastDays(1).toString());
    }
}
