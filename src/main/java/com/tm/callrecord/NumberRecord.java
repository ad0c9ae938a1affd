/*
 * A call record that also keeps the dialed number, which CallRecord2 uses as the fallback MSISDN;
 * it serializes only its start values.
 */
package com.tm.callrecord;

import com.tm.util.CellSnapshot;

import java.util.List;

public class NumberRecord extends CallRecord
{
	private String number;

	public NumberRecord(long rxBytes, long txBytes, List<CellSnapshot> cellHistory, String number, int signal, final StringBuilder wifiInfo, int activePhoneType)
	{
		super(rxBytes, txBytes, cellHistory, signal, wifiInfo, activePhoneType);
		this.number = number;
	}

	public String getNumber()
	{
		return number;
	}

	public void appendTo(StringBuilder sb)
	{
		dumpRecord(sb, "start");
	}
}
