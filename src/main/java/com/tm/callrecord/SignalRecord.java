/*
 * A call record that owns a CellHistory created empty here; it serializes its start values, then
 * the signal statistics under SIt, then its end values.
 */
package com.tm.callrecord;

import com.tm.stats.CellHistory;
import com.tm.util.CellSnapshot;

import java.util.List;

public class SignalRecord extends CallRecord
{
	private CellHistory signalStats;

	public SignalRecord(long rxBytes, long txBytes, List<CellSnapshot> cellHistory, int signal, final StringBuilder wifiInfo, int activePhoneType)
	{
		super(rxBytes, txBytes, cellHistory, signal, wifiInfo, activePhoneType);
		signalStats = new CellHistory();
	}

	public CellHistory getSignalStats()
	{
		return signalStats;
	}

	public void appendTo(StringBuilder sb)
	{
		dumpRecord(sb, "start");
		sb.append("SIt{").append(signalStats.serialize()).append("}");
		dumpRecord(sb, "end");
	}
}
