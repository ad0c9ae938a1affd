package com.tm.signal;

import com.tm.netstate.SystemStats;
import com.tm.util.DateUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Histogram for signal strength [dBm] and duration [sec]
 *	
 */
public class SignalHistogram {
	
	/**
	 * Stores the signal-duration pairs as a <i>key-value</i> lookup (<i>key</i> 
	 * contains the signal level, <i>value</i> the aggregated duration)
	 */
	HashMap<Integer, Integer> counts;
	
	/**
	 * Current day of year, used to check if a histogram has to be `reset` by a new timestamp.
	 * Note: histograms will be reset by initialization and by the first value which `belongs` to
	 * the next day of year.  
	 */
	private int cellHash;
	
	/**
	 * Timestamp of last addition to histogram
	 */
	private long lastTimestamp;
	
	public SignalHistogram() {
		this.counts = new HashMap<Integer, Integer>(32);
		// The period is fixed to the creation day and never moved, so one histogram covers a
		// single day of year. The same day a year later also matches.
		cellHash = DateUtils.getDayOfYear(SystemStats.getCurrentTimeMillis());
	}
	
	/**
	 * Add specified durationSeconds value to histogram at specified signal strength
	 * @param key signal level
	 * @param durationSeconds duration in seconds
	 */
	public void addCount(int key, int durationSeconds, long timestamp) {
		int keyInt = key;
		
		Integer val = counts.get(keyInt);
		lastTimestamp = timestamp;
		if (val != null) {
			int newVal = val + durationSeconds;
			counts.put(keyInt, newVal);
		} else {
			int newVal = durationSeconds;
			counts.put(key, newVal);
		} 
	}
		
	public void addElement(SignalHistogramElement element) {
		if (element == null || element.getSignalInfo() == null) return;

		// If day has been changed -> do not add anything - a day reset will happen in signal histogram trace
		if(isNewPeriod(element.getEndTime())) {
			return;
		}
		
		int keyInt = element.getSignalInfo().getDbm();

		// All unknown readings share key -1, whatever dBm they carry.
		if (element.getSignalInfo().isUnknown()) {
			keyInt = -1;
		}
		
		Integer val = counts.get(keyInt);
		lastTimestamp = element.getEndTime();
		int durationInS = element.getDurationSeconds();
		
		if (val != null) {
			int newVal = val + durationInS;
			counts.put(keyInt, newVal);
		} else {
			int newVal = durationInS;
			counts.put(keyInt, newVal);
		} 
	}
	
	void appendTo(StringBuilder sb) {
		sb.append("dt{").append(DateUtils.formatTimeWithOffset(lastTimestamp)).append("}");
		
		// Entries come in HashMap order, each as e{dBm|seconds}.
		for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
			sb.append("e{");			
			sb.append(entry.getKey()).append("|").append(entry.getValue());
			sb.append("}");
		}
	}
	
	/**
	 * Status codes: 2 without counts, 3 below 300 s in total, 0 if one level holds over 95% of the
	 * time, 5 for that case with more than 1800 s, otherwise 1. E.g. 390 s of 400 s at one level
	 * (97.5%) gives 0.
	 */
	int getStatus() {
		if (this.counts == null) return 2;
		
		double durationSum = 0;

		Collection<Integer> values;
		values = this.counts.values();

		for (Integer duration : values) {
			durationSum += duration;
		}

		if (durationSum < 300) { // minimum 5 minutes data is required
			return 3;
		}

		for (Integer duration : values) {
			if (durationSum > 0 && duration * 100.0 / durationSum > 95) {
				if (durationSum > 1800) { // more than 30 minutes of data
					return 5;
				}
				return 0;
			}
		}

		return 1;
	}
	
	boolean isNewPeriod(long timestamp) {
		return cellHash != DateUtils.getDayOfYear(timestamp);
	}
}
