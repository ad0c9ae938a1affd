package com.tm.v.query;

import com.tm.speedtest.collector.PingTask;

/**
 * Basic test results builder.
 * 
 */
public class ResultBuilder {

    /**
     * Host name for which ping tests were run.
     */
    private String hostName;

    /**
     * Explicit model of modem.
     */
    private String modelName;

    /**
     * Upload speed value.
     */
    private double uploadSpeed;

    /**
     * Download speed value.
     */
    private double downloadSpeed;

    /**
     * Latency (ping round trip) value.
     */
    private double averagePing;

    /**
     * Maximum ping value recorded in the test.
     */
    private double maxPing;

    /**
     * Size data set obtained through testing.
     */
    private int sampleSize;

   
    /**
     * Status message which describes result values.
     */
    private String statusMessage;

    
    /**
     * Connection type
     */
    private PingTask.PingTarget connectionType;

    /**
     * @return Host name string
     */
    public String getHostName() {
        // Returns null until withHostName is called. The other String getters behave the same way,
        // and the numeric getters return 0.
        return hostName;
    }

    /**
     * @return Modem model information string.
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * @return Upload throughput value.
     */
    public double getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * @return Download throughput value.
     */
    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * @return Average round trip value.
     */
    public double getAveragePing() {
        return averagePing;
    }

    /**
     * @return Maximum round trip value.
     */
    public double getMaxPing() {
        return maxPing;
    }

    /**
     * @return Amount of inputs used to compute values such as average ping,
     * download and upload bandwidth.
     */
    public int getSampleSize() {
        // Stays 0 until withSampleSize is called. Nothing checks that it matches the number of
        // values behind the averages.
        return sampleSize;
    }

    /**
     * @return Status message string
     */
    public String getStatusMessage() {
        return statusMessage;
    }



    /**
     * Set connection type
     * 
     * @param connectionType
     *            Connection type
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withConnectionType(PingTask.PingTarget connectionType) {
        this.connectionType = connectionType;
        return this;
    }
    
    /**
     * Set Destination host name
     * 
     * @param hostName
     *            Destination host name.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withHostName(String hostName) {
        // Each with-method overwrites the previous value and returns this, so calls chain in any
        // order. There is no separate build step; the getters read back what was stored.
        this.hostName = hostName;
        return this;
    }

    /**
     * Set Explicit model name for modem
     * 
     * @param modelName
     *            Modem model.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    /**
     * Set Result of upload speed test
     * 
     * @param uploadSpeed
     *            Throughput.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withUploadSpeed(double uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
        return this;
    }

    /**
     * Set result of download speed test
     * 
     * @param downloadSpeed
     *            Throughput.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withDownloadSpeed(double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
        return this;
    }

    /**
     * Set Average latency (ping round-trip) value.
     * 
     * @param averagePing
     *            Ping value.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withAveragePing(double averagePing) {
        // Average and maximum are stored independently; nothing keeps maxPing at or above
        // averagePing.
        this.averagePing = averagePing;
        return this;
    }

    /**
     * Set Maximum latency (ping round-trip) value.
     * 
     * @param maxPing
     *            Ping value
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withMaxPing(double maxPing) {
        this.maxPing = maxPing;
        return this;
    }

    /**
     * Set amount of samples used to detect result values such as average ping,
     * minimum, maximum, upload and download speed etc.
     * 
     * @param sampleSize
     *            Number of samples obtained in test.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
        return this;
    }

    /**
     * Set result message text
     * 
     * @param statusMessage
     *            Status message string.
     * 
     * @return Fluent builder instance.
     */
    public ResultBuilder withStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }

   

}
