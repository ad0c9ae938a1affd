/*
 * Keeps one validity flag per network class, keyed by enum ordinal and saved as a string in
 * preferences under the given key. Each onSignal call gives the previous level the seconds since
 * it arrived and adds it to the histogram of the class current at that time. After every ninth
 * such credit for a class, that histogram's status may rewrite and save the class flag. Counts and
 * histograms live only in memory, so each instance starts them again from zero.
 */
package com.tm.signal;

import android.annotation.SuppressLint;

import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkClass;
import com.tm.prefs.AppPrefs;
import com.tm.netstate.SystemStats;

import java.util.HashMap;

/**
 * Stores per network class whether signal level histograms are enabled,
 * based on the collected signal levels.
 * 
 * 
 */
public class NetworkClassState {

	/**
	 * Stores the last signal level and timestamp as {@code Integer} and
	 * {@code Long} (the values may be {@code null})
	 */
	private Integer lastSignal = null;
	/**
	 * Elapsed-realtime milliseconds of the previous signal; together with lastSignal it is null
	 * until the first onSignal call.
	 */
	private Long lastTimestamp = null;

	/**
	 * Stores the last read network class
	 */
	private int currentClass = NetworkTypes.getNetworkClassForCode(NetworkTypes.getCurrentNetworkType()).ordinal();

	/**
	 * Stores SignalHistograms for 2G, 3G, 4G, and UNKNOWN network class.
	 */
	private HashMap<Integer, SignalHistogram> histograms = null;

	/**
	 * Activation flags for 2G, 3G, 4G, and UNKNOWN network class.
	 */
	private HashMap<Integer, Boolean> enabledByClass = null;

	/**
	 * Counters for 2G, 3G, 4G, and UNKNOWN network class.
	 */
	private HashMap<Integer, Long> countByClass = null;
	
	/**
	 * Suffix for the preference entry, so several instances can keep separate flags.
	 */
	private String key = "";
	
	@SuppressLint("UseSparseArrays")
	public NetworkClassState(boolean defaultValue, String key) {
		this.key = key;
		
		enabledByClass = new HashMap<Integer, Boolean>(4);
		enabledByClass.put(NetworkClass.CLASS_2G.ordinal(), defaultValue);
		enabledByClass.put(NetworkClass.CLASS_3G.ordinal(), defaultValue);
		enabledByClass.put(NetworkClass.CLASS_4G.ordinal(), defaultValue);
		enabledByClass.put(NetworkClass.UNKNOWN.ordinal(), defaultValue); 
		// Runs after the defaults are in place, so a stored flag only overrides an ordinal that is
		// already a key; unknown ordinals in the stored string are ignored.
		load();

		histograms = new HashMap<Integer, SignalHistogram>(4);
		countByClass = new HashMap<Integer, Long>(4);
		countByClass.put(NetworkClass.CLASS_2G.ordinal(), 0L);
		countByClass.put(NetworkClass.CLASS_3G.ordinal(), 0L);
		countByClass.put(NetworkClass.CLASS_4G.ordinal(), 0L);
		countByClass.put(NetworkClass.UNKNOWN.ordinal(), 0L); 
	}

	private void load() {
		String settingString = AppPrefs.getSignalLevelSourceRatValidity(key);
		
		if (settingString == null) {
			return;
		}
		
		// Expected form is "ordinal,flag#" repeated, e.g. "2,1#3,0#" sets ordinal 2 on and 3 off;
		// a token without exactly one comma is skipped, and a non-numeric ordinal makes
		// Integer.valueOf throw NumberFormatException.
		String[] eachClassString = settingString.split("#");
		
		if (eachClassString == null) {
			return;
		}
		
		for (String classAndFlag : eachClassString) {
			if (classAndFlag == null) continue;
			String[] typeTokens = classAndFlag.split(",");
			
			if (typeTokens != null && typeTokens.length == 2) {
				int key = Integer.valueOf(typeTokens[0]);
				
				if (enabledByClass.containsKey(key)) {
					enabledByClass.put(key, typeTokens[1].equals("1"));
				}
			}
		}
	}
	
	private void save() {
		if (enabledByClass == null) {
			return;
		}
		
		StringBuilder eachClassString = new StringBuilder();
		
		for (Integer key : enabledByClass.keySet()) {
			String value = enabledByClass.get(key) ? "1" : "0";
			// Writes every class with a trailing '#', the same form load reads back.
			eachClassString.append(key).append(",").append(value).append("#");
		}
		
		AppPrefs.setSignalLevelSourceRatValidity(key, eachClassString.toString());
	}
	
	/**
	 * The argument is matched against class ordinals; any other value reports disabled.
	 */
	public boolean isEnabled(int networkType) {
		if (!enabledByClass.containsKey(networkType)) {
			return false;
		}
		
		return enabledByClass.get(networkType);
	}

	public void onSignal(int aNewSignalLevel) {
		if (lastSignal == null || lastTimestamp == null) {
			setLast(aNewSignalLevel);
			return;
		}

		// Rounded to whole seconds, so 0.4 s gives 0 and is dropped below, though setLast still
		// moves the baseline.
		int durationSeconds = (int) Math.round((SystemStats.getElapsedRealtime() - lastTimestamp) / 1000d);

		// ignore short and too long values
		if (durationSeconds < 1
				|| durationSeconds > 300) {
			setLast(aNewSignalLevel);
			return;
		}

		SignalHistogram histogram = null;

		if (histograms.containsKey(currentClass)) {
			histogram = histograms.get(currentClass);
		} else {
			histogram = new SignalHistogram();
		}

		// Credits the previous level, not the new one, with the time it lasted.
		histogram.addCount(lastSignal, durationSeconds, SystemStats.getCurrentTimeMillis());

		histograms.put(currentClass, histogram);
		updateCount();
		setLast(aNewSignalLevel);
	}

	private void setLast(int aSignalLevel) {
		lastSignal = aSignalLevel;
		lastTimestamp = SystemStats.getElapsedRealtime();

		int networkType = NetworkTypes.getCurrentNetworkType();
		currentClass = NetworkTypes.getNetworkClassForCode(networkType).ordinal();		
	}

	private void updateCount() {
		Long count = getCount();

		if (count == null) {
			return;
		}

		// A count of 10 is final: the flag was decided and this class is never evaluated again.
		if (count >= 10L) {
			return;
		}

		// On the ninth credit the histogram is checked; statuses 1 and 5 give shouldDisable true
		// and the count is stored as 10, while any other status resets it to 0 and stores 1, so
		// the next check comes nine credits later.
		if (count + 1 >= 10L) {
			if (!shouldDisable()) {
				count = 0L;
			}
		}

		setCount(count + 1);
	}

	private boolean shouldDisable() {
		boolean result = false;

		if (histograms.containsKey(currentClass)) {
			int status = histograms.get(currentClass).getStatus();

			// With status 1 the class is enabled, and with status 5 or 0 it is disabled; only
			// statuses 1 and 5 end further checks.
			result = (status == 1 || status == 5);

			// the flag is only written for status 0, 1 and 5
			if (status >= 2 && status != 5) {
				return false;
			}
			
			enabledByClass.put(currentClass, (status == 1)); // enable if ok  
			save();
		}

		return result;
	}

	private Long getCount() {
		if (countByClass.containsKey(currentClass)) {
			return countByClass.get(currentClass);
		} else {
			return null;
		}
	}

	private void setCount(long aCount) {
		if (countByClass.containsKey(currentClass)) {
			countByClass.put(currentClass, aCount);
		}
	}
}
