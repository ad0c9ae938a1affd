package com.tm.speedtest;

import android.os.Bundle;

/**
 * Receives the engine's events ({@link SpeedTestController#handleMessage}) on the engine's thread:
 * the event code, a progress in percent and the event's measures.
 */
public interface TestProgressListener {
    void onEvent(int event, int progress, Bundle data);
}
