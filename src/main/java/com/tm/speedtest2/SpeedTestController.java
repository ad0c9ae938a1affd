package com.tm.speedtest2;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.tm.netstate.NetworkHelper;
import com.tm.speedtest.AppSettings;
import com.ixvoza.netperform.speedtest.PerformanceTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

/**
 * Drives a SpeedTestEngine one step per onTick and passes skips and cancellations to the listener
 * while one is set.
 */
public class SpeedTestController extends PerformanceTest implements Handler.Callback {

  @Nullable
  private SpeedTestEventListener listener;

  private com.tm.speedtest.SpeedTestController speedTest;

  SpeedTestController(Context context, AppSettings settings) {
    super(context, settings);
    speedTest = com.tm.speedtest.SpeedTestController.newInstance(context, settings);
  }

  /**
   * A value of -1 means no step is pending. onTick runs at most one step per tick, in the order
   * start, resume, retry.
   */
  private int pendingStartId;
  private int pendingResumeId = -1;
  /**
   * Unlike the start and resume ids, a retry id runs only when it is above zero.
   */
  private int pendingRetryId;

  /**
   * Set once the sequence has been cancelled or has run out of steps, so a cancel is issued at
   * most once.
   */
  private boolean finished2;

  /**
   * Cancels the running speed test and notifies the listener, if any.
   */
  @Override
  public void cancel() {
    super.cancel();
    speedTest.cancelTest();
    speedTest.unregisterListener();

    if (listener != null) {
      listener.onCancelled(speedTest.getTestTimestamp(), CancelCause.CANCELED_BY_USER);
    }
    // The listener is dropped after onCancelled, so later skips are not forwarded.
    listener = null;

    if (hasRequiredPermissions()) {
      // cancelWithReason is called at most once, and only when the required permissions are held.
      if (!finished2) {
        speedTest.cancelWithReason(SpeedTestListener.CancelReason.CANCELED_BY_USER);
      }
      finished2 = true;
    }
  }

  /**
   * Forwards the skip reason to the listener, if one is set.
   *
   * @param reason reason of the skip
   */
  @Override
  protected void onSkipped(SpeedTestListener.SkipReason reason) {
    if (listener != null) {
      listener.onSkipped(reason);
    }
  }

  @Override
  protected void onTick() {
    super.onTick();
    if (pendingStartId >= 0) {
      if (NetworkHelper.isConnected()) {
        speedTest.onTaskStep(pendingStartId);
      } else {
        onSkipped(SpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
      }
      // The start id is cleared even when the start was skipped, so a skipped start is not retried
      // on the next tick.
      pendingStartId = -1;
    } else if (pendingResumeId >= 0) {
      speedTest.onTaskStep(pendingResumeId);
      pendingResumeId = -1;
    } else if (pendingRetryId > 0) {
      speedTest.onTaskStep(pendingRetryId);
      pendingRetryId = -1;
    } else if (!finished2) {
      speedTest.cancelTestSequence();
      finished2 = true;
    } else {
      finished2 = true;
    }
  }

  /**
   * Video quality for video QoE measurements.
   */
  public enum VideoQuality {
    /**
     * Unknown (do not use for real measurements)
     */
    UNKNOWN(-1),

    LD(0),
    SD(1),
    HD(2),
    HD_2K(3),
    QHD(4),
    UHD_4K(5);

    private final int value;

    VideoQuality(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Reason why a SpeedTest was cancelled.
   */
  public enum CancelCause {
    /**
     * Cancelled by a user interaction via {@link SpeedTestController#cancel()}.
     *
     * @see SpeedTestController#cancel()
     */
    CANCELED_BY_USER,
    /**
     * Cancelled because of a timeout.
     */
    CANCELED_TIMEOUT,
    /**
     * Cancelled because of an error.
     */
    CANCELED_ERROR
  }
}
