/*
 * Builds, per serving cell and connectivity type, a daily histogram of seconds spent at each
 * signal level, plus how often each cell became serving, and hands them to the core as metadata.
 * Entering roaming registers the cell and data listeners and opens a fresh element; leaving
 * roaming removes them, closes the element and saves if due. Each cell, signal or data event
 * closes the open element by setting its end time, passing it to the shared SignalStrengthTrace
 * and adding its seconds to the matching histogram. Writing the histograms out clears both maps.
 */
package com.tm.signal;

import android.telephony.ServiceState;

import com.tm.cell.CellRecord;
import com.tm.cell.CellRecord.ServiceType;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.listener.DataConnectionListener;
import com.tm.listener.DisplayStateListener;
import com.tm.listener.ListenerHub;
import com.tm.listener.RoamingStateListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TraceSource;
import com.tm.platform.ServiceRegistry;
import com.tm.netstate.SystemStats;
import com.tm.util.DateUtils;
import com.tm.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Aggregates and stores the histogram of the network signal strength in a pre-defined time period.
 *	
 */
public class SignalHistogramTrace implements TraceSource, CellInfoListener, DataConnectionListener, RoamingStateListener {

	private static final String TAG = "RO.SignalStrengthHistogramTrace";

	/**
	 * Contains the time of all aggregated signal strengths
	 */
	private long totalTimeMs = 0L; // in ms 
	
	/**
	 * Hashmap to store histograms of current period, classified by SignalHistogramElements
	 */
	private HashMap<SignalHistogramElement, SignalHistogram> histograms;
	/**
	 * Cell key to the number of times it became serving; only changes flagged by the element are
	 * counted.
	 */
	private HashMap<String, Integer> cellCounts;

	/**
	 * The interval that is open now; its start time, cell key and signal level describe the time
	 * not yet credited.
	 */
	private SignalHistogramElement currentElement = null;
	
	/**
	 * Guards the two maps, which are written from listener callbacks and read when appending.
	 */
	private final Object lock = new Object();
	private static SignalStrengthTrace strengthTrace;
	
	public SignalHistogramTrace() {
		histograms = new HashMap<SignalHistogramElement, SignalHistogram>(10);
		cellCounts = new HashMap<String, Integer>(10);

		TMCoreMediator.getInstance().getListenerHub().addRoamingStateListener(this);
		currentElement = new SignalHistogramElement();

		strengthTrace = SignalStrengthTrace.getInstance();
	}

	public SignalStrengthTrace getStrengthTrace(){
		return strengthTrace;
	}

	@Override
	public void onCellInfoChanged(final CellRecord cellRecord) {}

	@Override
	public void onCellLocationChanged(final CellState cellState) {
		Logger.logInfo(TAG, "onROCellLocationChanged");

		// The open interval is closed before onCellChanged restarts its clock and computes the new
		// key, so the elapsed seconds go to the old cell.
		if (cellState.supportsService(ServiceType.DATA)) {
			aggregateAndCount();

			if(currentElement != null) {
				currentElement.onCellChanged(cellState);
			}
		}
	}

	@Override
	public void onSignalStrengthChanged(final SignalStrength2 newSignalStrength) {
		Logger.logInfo(TAG, "onROSignalStrengthEvaluatedChanged");

		// An unknown level on the open element may be replaced first, so the closed interval can
		// be credited with this known level.
		if (newSignalStrength.supportsType(ServiceType.DATA)) {
			evaluateSignalLevel(newSignalStrength);
			aggregateAndCount();

			// A new element's cell key starts out null, so its cellChanged flag is false; only the
			// onCellChanged paths count serving-cell changes.
			currentElement = new SignalHistogramElement(newSignalStrength);
		}
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		Logger.logInfo(TAG, "onDataConnectionStateChanged");

		// if currently `out of service`, do nothing
		if (ServiceRegistry.getTelephony().getServiceState().getStateOrDefault(-1) == ServiceState.STATE_OUT_OF_SERVICE) {
			return;
		}

		aggregateAndCount();

		if(currentElement != null) {
			// Without a CellState the new key comes from CellSnapshot.currentKey().
			currentElement.onCellChanged(null);
		}
	}

	@Override
	public void onRoamingEntered(DisplayStateListener.DisplayState state) {
		Logger.logInfo(TAG, "onScreenOn");
		registerListeners();
		currentElement = new SignalHistogramElement();
	}

	@Override
	public void onRoamingExited(DisplayStateListener.DisplayState state) {
		Logger.logInfo(TAG, "onScreenOff");
		unregisterListeners();
		aggregateAndCount();
		saveIfDue();
	}

	private void registerListeners() {
		final ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		listenerHub.addCellInfoListener(this);
		listenerHub.addDataConnectionListener(this);
	}

	private void unregisterListeners() {
		final ListenerHub listenerHub = TMCoreMediator.getInstance().getListenerHub();
		listenerHub.removeDataConnectionListener(this);
		listenerHub.removeCellInfoListener(this);
	}

	private void aggregateAndCount() {
		countServingCell();
		aggregateHistogram();
	}

	private void aggregateHistogram() {
		Logger.logInfo(TAG, "aggregateSignalStrengthHistogram");
		try {
			if(currentElement == null) {
				return;
			}

			long timestamp = SystemStats.getCurrentTimeMillis();
			Logger.logInfo(TAG, "timestamp aggregation has finished: " +  DateUtils.formatDateTime(timestamp));

			currentElement.setEndTime(timestamp);
			strengthTrace.process(currentElement);
			int deltaTimeSec = currentElement.getDurationSeconds();
			Logger.logInfo(TAG, "time delta: " + deltaTimeSec + " s");
			Logger.logInfo(TAG, "signal level: " + currentElement.getSignalInfo().getDbm() + " dBm");
			
			// Zero-length intervals still reached the strength trace above, but are not added to
			// the histograms.
			if (deltaTimeSec > 0 && deltaTimeSec < 3600000) {
				totalTimeMs += (long) (deltaTimeSec * 1000); // add to total

				Logger.logInfo(TAG, "time span aggregation: " + totalTimeMs + " ms");

				synchronized (lock) {
					SignalHistogram histogram = getHistogram(currentElement);

					// If day has been changed --> reset histogram
					if (histogram.isNewPeriod(timestamp)) {
						saveToStorage(true);
					}
				}    
			}
		} catch (final Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	/**
	 * Lookup uses the element's equals, which matches on cell key and network type; an element
	 * whose key is null or empty never matches, so each such call stores another entry.
	 */
	SignalHistogram getHistogram(SignalHistogramElement currentElement) {
		SignalHistogram histogram = histograms.get(currentElement);

		if (histogram == null) {
			histogram = new SignalHistogram();
			histogram.addElement(currentElement);
			// The key is a copy because the open element keeps changing its cell key, and a
			// changed key would alter its hash inside the map.
			histograms.put(new SignalHistogramElement(currentElement), histogram);
		} else {
			histogram.addElement(currentElement);
		}

		return histogram;
	}

	private void countServingCell() {
		if (currentElement == null || currentElement.isCellChanged() == false) {
			return;
		}

		String currentCellHash = currentElement.getCellKey();

		synchronized (lock) {
			if (currentCellHash != null) {
				Integer cellCount;

				if (cellCounts.containsKey(currentCellHash)) {
					cellCount = cellCounts.get(currentCellHash);
					cellCount = cellCount + 1;
				} else {
					cellCount = 1;
				}

				cellCounts.put(currentCellHash, cellCount);
				Logger.logInfo(TAG, "New serving cell: " + currentCellHash + " Count: " + cellCount);
			}
		}
	}

	private void clearHistograms() {
		synchronized (lock) {
			histograms.clear();
			cellCounts.clear();
			Logger.logInfo(TAG, "Cleared Signal Strength Histogram");
		}
	}

	private void appendHistograms(StringBuilder sb) {
		// Empty histograms add nothing, not even the version, and leave the cell counts in place.
		if (histograms.isEmpty()) {
			return;
		}

		synchronized (lock) {
			sb.append(getTraceVersion());
			// Each histogram is written as h{nw{type}ch{key}dt{...}e{level|seconds}...}, followed
			// by a cc{hash{key}cnt{n}} block for every counted cell.
			for (Map.Entry<SignalHistogramElement, SignalHistogram> entry : histograms.entrySet()) {
				sb.append("h{");
				sb.append("nw{").append(entry.getKey().getNetworkType()).append("}");
				sb.append("ch{").append(entry.getKey().getCellKey()).append("}");
				entry.getValue().appendTo(sb);
				sb.append("}");
			}
			
			for (Map.Entry<String, Integer> entry : cellCounts.entrySet()) {
				sb.append("cc{");
				sb.append("hash{").append(entry.getKey()).append("}");
				sb.append("cnt{").append(entry.getValue()).append("}");
				sb.append("}");
			}
		}

		// Appending consumes the data: after any non-empty append both maps are empty.
		clearHistograms();
	}

	public void appendTo(StringBuilder sb) {
		if (sb == null) {
			return;
		}

		sb.append(getTraceTag()).append("{");
		appendHistograms(sb);
		sb.append("}");
	}

	private void saveIfDue() {
		saveToStorage(false);
	}

	private void saveToStorage(boolean hasToBeStoredDirectly) {
		Logger.logInfo(TAG, "toPersistentStorage()");

		if (isSaveDue() || hasToBeStoredDirectly) {
			Logger.logInfo(TAG, "toPersistentStorage() - can be stored! (time span aggregation = "
					+ totalTimeMs + " ms, hasToBeStoredDirectly = " + hasToBeStoredDirectly + ")");

			// The time counter is reset even when no histogram was appended.
			totalTimeMs = 0L;

			StringBuilder sb = new StringBuilder(1024); // avoid reallocation
			appendHistograms(sb);

			TMCoreMediator.getInstance().addMetadata(getTraceTag(), sb.toString());
		}
	}

	private void evaluateSignalLevel(SignalStrength2 newSignalStrength) {
		Logger.logInfo(TAG, "evaluateSignalLevel");
		
		if (newSignalStrength == null || currentElement == null) {
			return;
		}
		
		final SignalStrength2 currentSignalInfo = currentElement.getSignalInfo();
		
		if (currentSignalInfo == null) {
			return;
		}
		
		// replace an unknown signal level by a known one
		if (currentSignalInfo.isUnknown() && !newSignalStrength.isUnknown()) {
			// ignore values too far away from current time span
			if (Math.abs(newSignalStrength.getTimestamp() - currentElement.getStartTime()) < 30000) {
				Logger.logInfo(TAG, "use current signal level: " + newSignalStrength.getDbm() + " dBm (instead of UNKNOWN)");
				currentElement.setSignalInfo(newSignalStrength);
			}
		}
	}
	

	/**
	 * Check if there is something to be stored (time span aggregation reached threshold 
	 * of 15 minutes)
	 * @return true, save can be done
	 */
	private boolean isSaveDue() {
		return totalTimeMs > 900000L;
	}

	@Override
	public String getTraceTag() {
		return "SIGNALHISTO";
	}

	@Override
	public String getTraceVersion() {
		return "v{2}";
	}

	@Override
	public TraceBuilder getBuilder() {
		return null;
	}
}
