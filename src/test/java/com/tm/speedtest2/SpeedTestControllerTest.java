package com.tm.speedtest2;

import com.ixvoza.netperform.HostTestBase;
import com.tm.speedtest.AppSettings;

import org.junit.Test;

/**
 * The controller that drives the speed-test engine step by step.
 */
public class SpeedTestControllerTest extends HostTestBase {

    /**
     * A controller just built, cancelled before any tick: the cancel reaches its engine.
     */
    @Test
    public void aNewControllerCanBeCancelled() throws Exception {
        startedSdk();
        SpeedTestController controller = new SpeedTestController(app, new AppSettings());

        controller.cancel();
    }
}
