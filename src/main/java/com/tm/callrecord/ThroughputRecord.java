/*
 * A call record that owns a ServiceStateHistory created empty here; it serializes its start
 * values, then those statistics under STt, then its end values, and CallRecord2 uses it as the
 * post-call record.
 */
package com.tm.callrecord;

import com.tm.stats.ServiceStateHistory;
import com.tm.util.CellSnapshot;

import java.util.List;

public class ThroughputRecord extends CallRecord
{
	private ServiceStateHistory throughputStats;

	public ThroughputRecord(long rxBytes, long txBytes, List<CellSnapshot> cellHistory, int signal, StringBuilder wifiInfo, int activePhoneType)
	{
		super(rxBytes, txBytes, cellHistory, signal, wifiInfo, activePhoneType);
		throughputStats = new ServiceStateHistory();
	}

	public ServiceStateHistory getThroughputStats()
	{
		return throughputStats;
	}

	public void appendTo(StringBuilder sb)
	{
		dumpRecord(sb, "start");
		sb.append("STt{").append(throughputStats.serialize()).append("}");
		dumpRecord(sb, "end");
	}
}
