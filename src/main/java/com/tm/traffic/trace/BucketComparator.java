/*
 * Orders TrafficSample objects by total bytes (mode 0, the default), receive bytes (1) or transmit
 * bytes (2); any other mode reports every pair as equal.
 */
package com.tm.traffic.trace;

import java.util.Comparator;

public class BucketComparator implements Comparator
{
	private int mode = 0;	
	
	public BucketComparator()
	{
		mode = 0;
	}

	public BucketComparator(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Compares two traffic samples by total (mode 0), RX (mode 1) or TX (mode 2) traffic
	 */
	public int compareMode(TrafficSample a, TrafficSample b)
	{
		if (mode == 0)
		{
			return a.compareByTotal(b);
		}
		else if (mode == 1)
		{
			return a.compareByRx(b);
		}
		else if (mode == 2)
		{
			return a.compareByTx(b);
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int compare(Object a, Object b)
	{
		// Raw Comparator, so a non-TrafficSample argument fails the cast with ClassCastException.
		return compareMode((TrafficSample) a, (TrafficSample) b);
	}

}
