/*
 * Common base for per-task speed test results, carrying a validity flag, a timestamp, and
 * environment snapshots from the start and end of the task. Callers that receive a TaskResult, as
 * in the listener's task-finish callback, use the typed accessors to reach the concrete subclass.
 */
package com.ixvoza.netperform.speedtest.result;

import android.support.annotation.Nullable;

import com.ixvoza.netperform.speedtest.SpeedTestEnvironment;

public abstract class TaskResult {
    private boolean valid;
    private long timestamp;
    private SpeedTestEnvironment environmentStart;
    private SpeedTestEnvironment environmentEnd;

    public boolean isValid() {
        return valid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public SpeedTestEnvironment getEnvironmentStart() {
        return environmentStart;
    }

    public SpeedTestEnvironment getEnvironmentEnd() {
        return environmentEnd;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnvironmentStart(SpeedTestEnvironment environmentStart) {
        this.environmentStart = environmentStart;
    }

    public void setEnvironmentEnd(SpeedTestEnvironment environmentEnd) {
        this.environmentEnd = environmentEnd;
    }

    /**
     * Each accessor returns this cast to its type when it matches and null otherwise, so callers
     * can branch with a null check instead of instanceof.
     */
    @Nullable
    public DataTransferResult getDataTransferResult() {
        return this instanceof DataTransferResult ? (DataTransferResult) this : null;
    }

    @Nullable
    public PingResult getPingResult() {
        return this instanceof PingResult ? (PingResult) this : null;
    }

    @Nullable
    public WebsiteResult getWebsiteResult() {
        return this instanceof WebsiteResult ? (WebsiteResult) this : null;
    }
}
