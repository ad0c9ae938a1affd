package com.tm.speedtest2;

import com.ixvoza.netperform.speedtest.SpeedTestListener;

/**
 * Events from SpeedTestController. After onCancelled the controller drops its listener, so
 * onCancelled is the last event delivered.
 */
public interface SpeedTestEventListener {

  /**
   * Called when the speed test sequence was skipped.
   *
   * @param reason reason of the skip
   */
  void onSkipped(SpeedTestListener.SkipReason reason);

  /**
   * Called when the measurement has been cancelled.
   *
   * @param testTimestamp value reported by the running test
   * @param cancel        Reason why the measurement has been cancelled.
   */
  void onCancelled(long testTimestamp, SpeedTestController.CancelCause cancel);

}
