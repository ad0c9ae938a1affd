/*
 * Holds mobile and Wi-Fi receive and transmit counters that AppTraffic.addSnapshot reads directly.
 * addTraffic adds to one pair depending on the mobile flag.
 */
package com.tm.traffic.trace;

import com.tm.util.ByteFormatter;
import com.tm.util.Logger;

public class TrafficSnapshot implements Cloneable
{
	protected long mobileRx;
	protected long mobileTx;
	protected long wifiRx;
	protected long wifiTx;

	
	@Override
	public Object clone()
	{
		try 
		{
			// Fields are all primitives, so the field-by-field copy is independent of the
			// original; null is returned only after logging a CloneNotSupportedException.
			return super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			String message = getClass().getSimpleName() + ".clone() failed: " + e.getMessage();
			Logger.logErrorMessage(CLASS, message);
		}
		return null;		
	}

	public TrafficSnapshot()
	{
		this.mobileRx = 0L;
		this.mobileTx = 0L;
		this.wifiRx = 0L;
		this.wifiTx = 0L;
	}
		
	public TrafficSnapshot(long mobileRx, long mobileTx, long wifiRx, long wifiTx)
	{
		this.mobileRx = mobileRx;
		this.mobileTx = mobileTx;
		this.wifiRx = wifiRx;
		this.wifiTx = wifiTx;
	}
	
	protected boolean hasTraffic()
	{
		// Any nonzero counter counts, negative values included.
		return (mobileRx != 0 || mobileTx != 0 || wifiRx != 0 || wifiTx != 0);
	}

	protected void addTraffic(long rx, long tx, boolean is_mobile)
	{
		if (is_mobile)
		{
			this.mobileRx += rx;
			this.mobileTx += tx;
		}
		else
		{
			this.wifiRx += rx;
			this.wifiTx += tx;			
		}
	}
	
	
	@Override
	public String toString()
	{
		String wRx = ByteFormatter.formatBytes(wifiRx, ByteFormatter.FormatStyle.INTEGER);
		String wTx = ByteFormatter.formatBytes(wifiTx, ByteFormatter.FormatStyle.INTEGER);
		String mRx = ByteFormatter.formatBytes(mobileRx,ByteFormatter.FormatStyle.INTEGER);
		String mTx = ByteFormatter.formatBytes(mobileTx,ByteFormatter.FormatStyle.INTEGER);
		
		// Wi-Fi pair first, then mobile, as "rx/tx  rx/tx" with two spaces between.
		return wRx + "/" + wTx + "  " + mRx + "/" + mTx;
	}
	
	private static final String CLASS = "RO.DataTrace";

}
