/*
 * Task result for a page load, storing the delay in milliseconds and exposing it in seconds.
 */
package com.ixvoza.netperform.speedtest.result;

import android.support.annotation.Nullable;

public class WebsiteResult extends TaskResult {
    private int delay;

    @Nullable
    public Double getLoadingTimeSeconds() {
        // A delay of zero or below means no measurement and gives null; a delay of 1500 gives 1.5.
        return delay > 0 ? (double) delay / 1000 : null;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WebsiteResult: ");

        sb.append("LoadingTime [s]: ");
        if (delay > 0) {
            sb.append((double) delay / 1000);
        } else {
            sb.append("N/A");
        }

        return sb.toString();
    }
}
