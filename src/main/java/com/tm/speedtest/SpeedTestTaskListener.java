package com.tm.speedtest;

import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.talravan.measure.NotificationSettings;
import com.talravan.measure.ValueContainer;
import com.tm.v.query.ResultBuilder;

/**
 * A speed-test listener that also receives the engine's details.
 */
public interface SpeedTestTaskListener extends SpeedTestListener {
    void onPingDetails(ResultBuilder details);

    void onPhaseComplete();

    void onTasksComplete();

    void onWebsiteDetails(NotificationSettings disclaimer);

    void onTaskStats(SpeedTest.TaskType task, double percent, ValueContainer values);
}
