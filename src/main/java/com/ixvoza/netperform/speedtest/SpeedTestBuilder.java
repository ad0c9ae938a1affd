/*
 * Collects settings for a SpeedTest in an AppSettings object obtained from
 * PerformanceTest.getConfig, and build passes that same object to the SpeedTest constructor.
 * Setters write straight into the settings. Because SpeedTest reads the task flags only in its
 * constructor, changes made after build do not alter the task list of a test that was already
 * built.
 */
package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tm.speedtest.AppSettings;

/**
 * Builder to create a {@link SpeedTest} instance.
 */
public class SpeedTestBuilder {
    private final Context context;
    private final SpeedTestListener listener;
    private final AppSettings config;

    public SpeedTestBuilder(@NonNull Context context, @NonNull SpeedTestListener listener) {
        // Nulls are rejected here at run time, because @NonNull alone enforces nothing.
        if (context == null) {
            throw new IllegalArgumentException("Parameter context must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Parameter listener must not be null.");
        }

        this.context = context;
        this.listener = listener;
        this.config = PerformanceTest.getConfig();

        // Advanced tasks are switched off and no setter here turns them back on, so built tests
        // get pendingMeasures 0 and skip that phase.
        applyDefaults();
    }

    /*
     * Creates the speed test.
     * @throws NullPointerException if a required object is null.
     */
    @NonNull
    public SpeedTest build() {
        // Repeats the constructor's checks and also covers a null configuration from getConfig,
        // throwing NullPointerException. Each call creates a new SpeedTest that shares the same
        // settings object.
        if (context == null) {
            throw new NullPointerException("Invalid null object: 'context'.");
        }

        if (listener == null) {
            throw new NullPointerException("Invalid null object: 'listener'.");
        }

        if (config == null) {
            throw new NullPointerException("Invalid null object: 'stConfig'.");
        }

        return new SpeedTest(context, listener, config);
    }

    /**
     * Gets the speedtest's throughput calculation method.
     */
    public ThroughputCalculationMethod getSpeedTestThroughputCalculationMethod() {
        // The enum and the stored integer are converted through fromInteger and toInteger.
        return ThroughputCalculationMethod.fromInteger(config.getThroughputCalculationMethod());
    }

    /**
     * Sets the speedtest's throughput calculation method.
     */
    public void setSpeedTestThroughputCalculationMethod(
            ThroughputCalculationMethod throughputCalculationMethod) {
        config.setThroughputCalculationMethod(throughputCalculationMethod.toInteger());
    }

    public boolean isDownloadEnabled() {
        return config.isDownloadEnabled();
    }

    public void setDownloadEnabled(boolean enableDL) {
        config.setDownloadEnabled(enableDL);
    }

    public boolean isUploadEnabled() {
        return config.isUploadEnabled();
    }

    public void setUploadEnabled(boolean enableUL) {
        config.setUploadEnabled(enableUL);
    }

    public boolean isPingHttpEnabled() {
        return config.isPingHttpEnabled();
    }

    public void setPingHttpEnabled(boolean enablePingHTTP) {
        config.setPingHttpEnabled(enablePingHTTP);
    }

    public boolean isPingIcmpEnabled() {
        return config.isPingIcmpEnabled();
    }

    public void setPingIcmpEnabled(boolean enablePingICMP) {
        config.setPingIcmpEnabled(enablePingICMP);
    }

    public boolean isWebPageTestEnabled() {
        return config.isWebPageTestEnabled();
    }

    public void setWebPageTestEnabled(boolean enableWeb) {
        // The page test flag and the page load flag are always set together.
        config.setWebPageTestEnabled(enableWeb);
        config.setWebPageLoadEnabled(enableWeb);
    }

    private void applyDefaults() {
        config.setAdvancedTasksEnabled(false);
    }

}
