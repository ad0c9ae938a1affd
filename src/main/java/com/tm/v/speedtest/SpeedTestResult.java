/*
 * Mutable record of one speed test run, holding throughputs, ping and jitter, speed statistics,
 * counters, traffic totals and status flags. The connection host, port and retry values are not
 * stored in their own fields; they are delegated to a ConnectionInfo. getFlags and setFlags
 * convert the six status booleans to and from one bitmask. getMinThroughput derives a single
 * figure from the download and upload throughputs.
 */
package com.tm.v.speedtest;

import com.talravan.measure.ConnectionInfo;
import com.tm.v.query.QueryResult;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

public class SpeedTestResult {

	int pingCount = 0;
	int sampleCount = 0;
	double downloadThroughput = 0;
	double uploadThroughput = 0;
	/**
	 * Defaults to AVERAGE until setCalculationMethod is called.
	 */
	ThroughputCalculationMethod calculationMethod = ThroughputCalculationMethod.AVERAGE;
	/**
	 * Backs getConnectionHost, getConnectionPort and getConnectionRetries; replacing it through
	 * setConnectionInfo discards values set earlier through those setters.
	 */
	private ConnectionInfo connectionInfo = new ConnectionInfo();
	/**
	 * Set from the constructor argument and replaceable through setTestTimestamp.
	 */
	protected long testTimestamp = 0;
	protected double pingLatency = 0;
	protected double jitterValue = 0;
	int connectionCount = 0;
	int threadCount = 0;
	double averageSpeed = 0;
	double peakSpeed = 0;
	double medianSpeed = 0;
	double lowestSpeed = 0;
	double highestSpeed = 0;
	double deviation = 0;
	String serverHost = "";
	int successCount = 0;
	int failureCount = 0;
	int timeoutCount = 0;
	int retransmitCount = 0;
	int packetLoss = 0;
	String resultCode = "";
	/**
	 * Set through setQueryResult.
	 */
	private QueryResult queryResult = null;
	String deviceName = "";
	protected String serverName = "";
	protected String serverBrand = "";
	long rxBytes = 0;
	long txBytes = 0;
	long rxPackets = 0;
	long txPackets = 0;
	long rxErrors = 0;
	int txErrors = 0;
	int retryLimit = 0;
	int maxSamples = 0;
	long durationMillis = 0;
	boolean secure = false;
	boolean retrying = false;
	boolean cached = false;
	boolean finished = false;
	boolean cancelled = false;
	boolean valid = false;

	/**
	 * Created once per result and never reassigned.
	 */
	private final ResultLock lock = new ResultLock();
	
	public SpeedTestResult(long timestamp) {
		testTimestamp = timestamp;
	}
	
	public int getConnectionCount() {
		return connectionCount;
	}
	
	public void setConnectionCount(int connectionCount) {
		this.connectionCount = connectionCount;
	}
	
	public int getThreadCount() {
		return threadCount;
	}
	
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	public String getServerHost() {
		return serverHost;
	}
	
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	
	public int getSuccessCount() {
		return successCount;
	}
	
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	
	public int getFailureCount() {
		return failureCount;
	}
	
	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}
	
	public void setTimeoutCount(int timeoutCount) {
		this.timeoutCount = timeoutCount;
	}
	
	public int getTimeoutCount() {
		
		return timeoutCount;
	}
	
	public void setRetransmitCount(int retransmitCount) {
		this.retransmitCount = retransmitCount;
	}
	
	public int getRetransmitCount() {
		
		return retransmitCount;
	}
	
	public void setPacketLoss(int packetLoss) {
		this.packetLoss = packetLoss;
	}
	
	public int getPacketLoss() {
		
		return packetLoss;
	}
	
	public String getConnectionHost() {
		// The connection host is read from the network name of connectionInfo.
		return connectionInfo.getNetworkName();
	}
	
	public void setConnectionHost(String connectionHost) {
		connectionInfo.setNetworkName(connectionHost);
	}
	
	public double getAverageSpeed() {
		return averageSpeed;
	}
	
	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	
	public double getPeakSpeed() {
		
		return peakSpeed;
	}
	
	public void setPeakSpeed(double peakSpeed) {
		this.peakSpeed = peakSpeed;
	}
	
	public double getMedianSpeed() {
		
		return medianSpeed;
	}
	
	public void setMedianSpeed(double medianSpeed) {
		this.medianSpeed = medianSpeed;
	}
	
	public double getLowestSpeed() {
		
		return lowestSpeed;
	}
	
	public void setLowestSpeed(double lowestSpeed) {
		this.lowestSpeed = lowestSpeed;
	}
	
	public void setHighestSpeed(double highestSpeed) {
		this.highestSpeed = highestSpeed;
	}
	
	public double getHighestSpeed() {
		
		return highestSpeed;
	}
	
	public double getDeviation() {
		
		return deviation;
	}
	
	public void setDeviation(double deviation) {
		this.deviation = deviation;
	}
	
	public void setQueryResult(QueryResult queryResult) {
		this.queryResult = queryResult;
	}
	
	public int getConnectionPort() {
		// The port is kept in the transport field of connectionInfo.
		return connectionInfo.getTransport();
	}
	
	public void setConnectionPort(int connectionPort) {
		connectionInfo.setTransport(connectionPort);
	}
	
	public int getConnectionRetries() {
		// Returns the network type of connectionInfo, which setConnectionRetries writes.
		return connectionInfo.getNetworkType();
	}
	
	public long getRxPackets() {
		
		return rxPackets;
	}
	
	public void setConnectionRetries(int connectionRetries) {
		connectionInfo.setNetworkType(connectionRetries);
	}
	
	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		// Replaces the whole holder, including host, port and retries.
		this.connectionInfo = connectionInfo;
	}
	
	public long getTxBytes() {
		
		return txBytes;
	}
	
	public void setTxBytes(long txBytes) {
		this.txBytes = txBytes;
	}
	
	public void setRxPackets(long rxPackets) {
		this.rxPackets = rxPackets;
	}
	
	public int getRetryLimit() {
		
		return retryLimit;
	}
	
	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}
	
	public int getMaxSamples() {
		
		return maxSamples;
	}
	
	public void setMaxSamples(int maxSamples) {
		this.maxSamples = maxSamples;
	}
	
	public long getDurationMillis() {
		
		return durationMillis;
	}
	
	public void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
	}
	
	public long getTxPackets() {
		
		return txPackets;
	}
	
	public void setTxPackets(long txPackets) {
		this.txPackets = txPackets;
	}
	
	public String getServerName() {
		
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getServerBrand() {
		return serverBrand;
	}
	
	public void setServerBrand(String serverBrand) {
		this.serverBrand = serverBrand;
	}
	
	public int getTxErrors() {
		return txErrors;
	}
	
	public void setTxErrors(int txErrors) {
		this.txErrors = txErrors;
	}
	
	public long getRxErrors() {
		return rxErrors;
	}
	
	public void setRxErrors(long rxErrors) {
		this.rxErrors = rxErrors;
	}
	
	public long getRxBytes() {
		return rxBytes;
	}
	
	public void setRxBytes(long rxBytes) {
		this.rxBytes = rxBytes;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public double getDownloadThroughput() {
		return downloadThroughput;
	}
	
	public double getUploadThroughput() {
		return uploadThroughput;
	}

	public void setDownloadThroughput(double throughput)
	{
		this.downloadThroughput = throughput;
	}
	
	public void setUploadThroughput(double throughput)
	{
		this.uploadThroughput = throughput;
	}
	
	public void setJitterValue(double jitterValue)
	{
		this.jitterValue = jitterValue;
	}
	
	public void setPingLatency(double rtt)
	{
		this.pingLatency = rtt;
	}
	
	public void setPingCount(int pingCount)
	{
		this.pingCount = pingCount;
	}
	
	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	public boolean isCached() {
		return cached;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isRetrying() {
		return retrying;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public void setCached(boolean cached) {
		this.cached = cached;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void setRetrying(boolean retrying) {
		this.retrying = retrying;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public void setCancelled(boolean cancelled) {
		
		this.cancelled = cancelled;
	}
	
	public int getFlags() {
		// Bit layout: bit 0 secure, 1 retrying, 2 cached, 3 finished, 4 cancelled, 5 valid. Six
		// bits fit in a byte without sign problems, and the result is widened to int on return.
		byte bitmaskFlags = 0;
		bitmaskFlags |= (isSecure() ? 0x01 : 0x00);
		bitmaskFlags |= (isRetrying() ? 0x01 : 0x00) << 1;
		bitmaskFlags |= (isCached() ? 0x01 : 0x00) << 2;
		bitmaskFlags |= (isFinished() ? 0x01 : 0x00) << 3;
		bitmaskFlags |= (isCancelled() ? 0x01 : 0x00) << 4;
		bitmaskFlags |= (isValid() ? 0x01 : 0x00) << 5;
		// Example: secure and finished set gives 0x01 | 0x08 = 9.
		return bitmaskFlags;
	}
	
	/**
	 * Inverse of getFlags; bits above bit 5 are ignored, so setFlags(9) sets secure and finished
	 * and clears the other four.
	 */
	public void setFlags(int flags) {
		setSecure((flags & 0x01) > 0x00);
		setRetrying((flags >> 1 & 0x01) > 0x00);
		setCached((flags >> 2 & 0x01) > 0x00);
		setFinished((flags >> 3 & 0x01) > 0x00);
		setCancelled((flags >> 4 & 0x01) > 0x00);
		setValid((flags >> 5 & 0x01) > 0x00);
	}
	
	public int getPingCount() {
		return pingCount;
	}
	
	public int getSampleCount() {
		return sampleCount;
	}
	
	public long getTestTimestamp() {
		
		return testTimestamp;
	}

	public void setTestTimestamp(long testTimestamp) {
		this.testTimestamp = testTimestamp;
	}

	public double getPingLatency() {
		return pingLatency;
	}
	
	public double getJitterValue() {		
		return jitterValue;
	}
	
	public double getMinThroughput() {
		// Stays 0 when neither throughput is positive.
		double throughput = 0;
		// With both directions measured, the smaller one wins, e.g. download 50 and upload 20 give
		// 20; with only one positive, that one is returned, e.g. download 0 and upload 20 give 20.
		if (getDownloadThroughput() > 0 && getUploadThroughput() > 0) {
			throughput = Math.min(getDownloadThroughput(), getUploadThroughput());
		} 
		else if (getDownloadThroughput() > 0) {
			throughput = getDownloadThroughput();
		} 
		else if (getUploadThroughput() > 0) {
			throughput = getUploadThroughput();
		}
		
		return throughput;
	}

	public void setCalculationMethod(ThroughputCalculationMethod calculationMethod) 
	{
		this.calculationMethod = calculationMethod;
	}

	public ThroughputCalculationMethod getCalculationMethod() 
	{
		return calculationMethod;
	}
}
