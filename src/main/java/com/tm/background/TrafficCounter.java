/*
 * Holds rx and tx scores; one counter is busier only with a strictly larger sum.
 */
package com.tm.background;

public class TrafficCounter
{
	int rxScore;
	int txScore;

	boolean isBusierThan(TrafficCounter other) {
		return rxScore + txScore > other.rxScore + other.txScore;
	}
}
