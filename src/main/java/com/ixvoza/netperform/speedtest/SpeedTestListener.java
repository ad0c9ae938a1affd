/*
 * Callback contract through which a speed test reports its lifecycle to the app. It covers a
 * refusal to start with a SkipReason, and the start, finish or cancellation of a test keyed by its
 * id. It also covers each task's start, progress and finish with a TaskResult, and the start and
 * end of a server request. The listener supplies the WebView the test uses through getWebView.
 */
package com.ixvoza.netperform.speedtest;

import android.webkit.WebView;

import com.ixvoza.netperform.speedtest.result.TaskResult;

public interface SpeedTestListener {
    void onSpeedTestDidNotStart(SkipReason reason);

    void onSpeedtestDidStart(String id);

    void onSpeedtestDidFinish(String id);

    void onSpeedtestDidCancel(String id, CancelReason reason);

    void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType);

    void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result);

    /**
     * Progress report for a running task, carrying the sent and received values for that task
     * type.
     */
    void onSpeedtestTask(SpeedTest.TaskType taskType, double vSent, double vReceived);

    WebView getWebView();

    void onSpeedtestServerRequestDidStart();

    void onSpeedtestServerRequestDidFinish();

    enum CancelReason {
        CANCELED_BY_USER(0),
        CANCELED_RADIO_OFF(1),
        CANCELED_ERROR(2);

        private final int value;

        CancelReason(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }

        /**
         * Maps a stored integer back to a reason: 0 and 1 match their constants, and every other
         * value, e.g. 7, falls to CANCELED_ERROR.
         */
        public static CancelReason fromInteger(int x) {
            switch (x) {
                case 0:
                    return CANCELED_BY_USER;
                case 1:
                    return CANCELED_RADIO_OFF;
                default:
                    return CANCELED_ERROR;
            }
        }
    }

    enum SkipReason {
        SERVER_NOT_AVAILABLE, IN_ROAMING, DATA_COLLECTION_INACTIVE, MISSING_PERMISSIONS, DEACTIVATED_REMOTELY, NETWORK_NOT_CONNECTED
    }
}
