package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Class which implements the comparator interface for scan results.
 *
 */
public class ScanResultComparator implements Comparator {
	/**
	 * Compares the signal strength of first and second scan result and returns 1 if
	 * resA &lt; resB, -1 if resA &gt; resB or 0 otherwise.
	 */
	public int compareLevel(ScanResult resA, ScanResult resB) {
		if (resA == null) {
			return -1;
		}
		if (resB == null) {
			return +1;
		}
		// Reversed order: a stronger signal, such as -40 dBm against -70 dBm, compares as smaller,
		// so a PriorityQueue polls it first.
		if (resA.level > resB.level) {
			return -1;
		} else if (resA.level < resB.level) {
			return +1;
		} else if (resA.level == resB.level) {
			return 0;
		} else {
			return 0;
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		return this.compareLevel((ScanResult) o1, (ScanResult) o2);
	}

}
