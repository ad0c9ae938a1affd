/*
 * Static facade that stores, deletes and loads speed test results through the DataHelper from
 * TMCoreMediator. The helper is fetched on first use and cached in a static field, and every
 * method delegates to it.
 */
package com.tm.v.speedtest;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.DataHelper;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;

import java.util.List;

public class SpeedTestHistoryManager extends SpeedTestHistory
{
	private static DataHelper history;
	
	public static void storeResult(final SpeedTestResult result) {
		getHistory().insertSpeedtest(result);
	}

	public static void clearHistory() {
		getHistory().deleteSpeedtests();
	}

	public static void removeResult(final SpeedTestResult result) {
		getHistory().deleteSpeedtest(result);
	}
	
	public static void removeResults(final List<SpeedTestResult> results) {
		getHistory().deleteSpeedtests(results);
	}

	public static SpeedTestResult[] getResults(final int limit) {
		// Loads at most limit results, as decided by DataHelper.loadSpeedtests.
		return getHistory().loadSpeedtests(limit);
	}

	private static DataHelper getHistory()
	{
		// Once cached, the same helper is reused for the life of the class, even if the mediator
		// later returns a different store.
		if (history == null)
			history = TMCoreMediator.getDataStore();
		
		return history;
	}
}
