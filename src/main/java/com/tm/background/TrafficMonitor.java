/*
 * Samples device-wide byte totals on caller-driven calls, skips calls where neither total changed,
 * and feeds each new sample to a TransferTracker buffer and to a rolling window that estimates
 * peak rates. start arms the counters and the session baseline, and sampleIfDue samples up to 30
 * times and may start a BgtSession trace. stop then ends the trace, flushes the buffer and adds
 * the session report as metadata under the BGT tag. Cell and signal callbacks keep the latest data
 * network details for each sample.
 */
package com.tm.background;

import android.net.TrafficStats;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TraceSource;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.signal.SignalStrength2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrafficMonitor implements TraceSource, CellInfoListener
{
	private BgtSession session = null;
	private TransferTracker sampleBuffer;
	private List<TrafficSample2> samples = new ArrayList<>();
	private CellState networkInfo;
	private boolean roaming;
	private int sampleCount;
	/**
	 * Counts calls where neither total changed since the last recorded sample.
	 */
	private int stallCount;
	public boolean sampling;
	private long lastRxBytes;
	private long lastTxBytes;
	private SignalStrength2 wifiInfo;
	private Boolean screenOn;

	public TrafficMonitor()
    {
        super();
		sampleBuffer = new TransferTracker(getTraceTag());
		networkInfo = null;
		roaming = false;
		sampleCount = 0;
		stallCount = 0;
		sampling = true;
		lastRxBytes = 0;
		lastTxBytes = 0;
		wifiInfo = null;
		screenOn = null;
		session = new BgtSession();

		TMCoreMediator.getInstance().getListenerHub().addCellInfoListener(this);
	}

	public void setScreenOn(Boolean bScreenOnstate) {
		screenOn = bScreenOnstate;
	}

	public static boolean canMonitor()
	{
		return TMCoreMediator.getFeatureFlags().isAppsBgtput();
	}

	@Override
	public void onCellLocationChanged(CellState cellState)
	{
		if (cellState.supportsService(CellRecord.ServiceType.DATA))
		{
			networkInfo = cellState;
		}
		roaming = NetworkHelper.isRoaming();
	}

	@Override
	public void onCellInfoChanged(CellRecord cellInfo) {

	}

	@Override
	public void onSignalStrengthChanged(SignalStrength2 signalStrength)
	{
		if (signalStrength.supportsType(CellRecord.ServiceType.DATA))
			wifiInfo = signalStrength;
	}

	public void resetCounters() {
		sampleCount = 0;
		stallCount = 0;
	}

	/**
	 * Does nothing unless the feature flag allows it; otherwise it resets the counts, rebases the
	 * session baseline on current totals and refreshes the buffer's collector.
	 */
	public void start()
	{
		if (canMonitor())
		{
			sampling = false;
			sampleCount = 0;
			stallCount = 0;
			session.markIdle();
			sampleBuffer.refreshCollector();
		}
	}

	/**
	 * The session is stopped first so its entry exists before reportSession reads it; any failure
	 * is reported rather than thrown.
	 */
	public void stop() {
		try {
			sampling = true;
			session.stopSession();
			flushBuffer();
			reportSession();
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	private void flushBuffer()
	{
		sampleBuffer.startAnalysis();
	}

	private void reportSession()
	{
		if (canMonitor())
		{
			StringBuilder sb = new StringBuilder();
			session.appendReport(sb);
			TMCoreMediator.getInstance().addMetadata(getTraceTag(), sb.toString());
		}
	}

	/**
	 * Returns true while sampling continues. Once 30 calls have sampled, or while no data cell
	 * state has arrived, it stops everything and returns false.
	 */
	public boolean sampleIfDue()
	{
		if (sampleCount < 30 && networkInfo != null)
		{
			takeSample();
			if (session.shouldStart())
			{
				session.startSession();
			}
			return true;
		}
		stop();
		return false;
	}

	/**
	 * Once 20 calls have sampled, it flushes the buffer instead of sampling and restarts the
	 * count; it also flushes whenever more than 4 stalls have accumulated.
	 */
	public void sampleAndFlush()
	{
		if (sampleCount < 20)
		{
			takeSample();
		} else
		{
			flushBuffer();
			sampleCount = 0;
		}
		if (stallCount > 4)
		{
			flushBuffer();
			sampleCount = 0;
			stallCount = 0;
		}
	}

	private void takeSample()
	{
		sampling = false;
		sampleCount++;
		long rxBytes = TrafficStats.getTotalRxBytes();
		long txBytes = TrafficStats.getTotalTxBytes();
		// Unchanged totals count as a stall and add no sample. The first call records unless both
		// totals are 0, because the last totals start at 0.
		if (rxBytes == lastRxBytes && txBytes == lastTxBytes) {
			stallCount++;
		} else {
			TrafficSample2 sample = new TrafficSample2();
			sample.timestamp = SystemStats.getCurrentTimeMillis();
			sample.rxBytes = rxBytes;
			sample.txBytes = txBytes;
			sample.dataConnected = NetworkHelper.isMobileNetwork(false);
			sample.networkInfo = networkInfo;
			sample.cellLabel = networkInfo != null ? networkInfo.getOperator().getOperator() : "";
			sample.roaming = roaming;
			sample.cellInfo = wifiInfo != null ? wifiInfo.toLogString() : "";
			sample.wifiLinkSpeed = wifiInfo != null ? wifiInfo.getTimestamp() : 0;
			sample.networkType = networkInfo != null ? networkInfo.getRadioType() : 0;
			sample.batteryLevel = ServiceRegistry.getAudio().getMode();
			sample.screenState = screenOn;

			sampleBuffer.addSample(sample);

			samples.add(sample);
			evaluateSamples();

			lastRxBytes = rxBytes;
			lastTxBytes = txBytes;
		}
	}

    @Override
	public String getTraceTag() {
		return "BGT";
	}

    @Override
	public String getTraceVersion() {
        return "version{11}";
	}

	@Override
	public TraceSource.TraceBuilder getBuilder() {
		return null;
	}

	/**
	 * Does nothing until the window holds two samples and spans more than 20 s. It then keeps only
	 * the last sample as the start of the next window.
	 */
	private void evaluateSamples() {
		if (samples.size() < 2)
			return;

		TrafficSample2 start = samples.get(0);
		TrafficSample2 end = samples.get(samples.size() - 1);

		// A sample without a timestamp discards the whole window.
		if (start.timestamp == 0) {
			samples.clear();
			return;
		}

		if (end.timestamp - start.timestamp > 20 * 1000) {
			int[] uplinkRates = new int[samples.size()];
			int[] downlinkRates = new int[samples.size()];

			for (int i = samples.size() - 1; i > 0; i--) {
				TrafficSample2 current = samples.get(i);
				TrafficSample2 prev = samples.get(i - 1);
				long timeDelta = current.timestamp - prev.timestamp;
				if (timeDelta > 0) {
					long bigLoad = current.rxBytes - prev.rxBytes;
					// A step where rx and tx grow equally counts as uplink.
					boolean rxLoad = bigLoad > current.txBytes - prev.txBytes;
					if (rxLoad) {
						// 8 * bytes / ms is bits per millisecond, numerically kbit/s: 250,000
						// bytes in 1,000 ms gives 2,000.
						long rate = 8 * bigLoad / timeDelta;
						downlinkRates[i] = (int) rate;
					} else {
						long rate = 8 * (current.txBytes - prev.txBytes) / timeDelta;
						uplinkRates[i] = (int) rate;
					}
				}
			}

			// Sorting leaves the peak in the last slot; slots for steps in the other direction
			// stay 0.
			Arrays.sort(downlinkRates);
			Arrays.sort(uplinkRates);
			long downlink = downlinkRates[downlinkRates.length - 1];
			long uplink = uplinkRates[uplinkRates.length - 1];

			// The downlink peak is reported only when the whole window was rx-heavy and the peak
			// is positive; otherwise a positive uplink peak is reported.
			boolean rxLoad = end.rxBytes - start.rxBytes > end.txBytes - start.txBytes;

			if (downlink > 0 && rxLoad) {
				reportDownlink(downlink);
			} else if (uplink > 0) {
				reportUplink(uplink);
			}

			samples.clear();
			samples.add(end);
		}
	}

	private static void reportDownlink(long rate)
	{
		TMCoreMediator.getEventDispatcher().notifyStart(rate);
	}

	private static void reportUplink(long rate)
	{
		TMCoreMediator.getEventDispatcher().notifyStop(rate);
	}
}
