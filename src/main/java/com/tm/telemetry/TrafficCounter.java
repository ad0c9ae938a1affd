/*
 * Mutable holder for received and transmitted byte counts, each split into a primary and a
 * secondary part. copyFrom, add and subtract change this object in place, so callers can turn
 * snapshots into totals and deltas.
 */
package com.tm.telemetry;

public class TrafficCounter {
	public long rxPrimary = 0;
	public long rxSecondary = 0;
	public long txPrimary = 0;
	public long txSecondary = 0;

	public void copyFrom(TrafficCounter other) {
		this.rxPrimary = other.rxPrimary;
		this.rxSecondary = other.rxSecondary;
		this.txPrimary = other.txPrimary;
		this.txSecondary = other.txSecondary;
	}

	public void add(TrafficCounter other) {
		this.rxPrimary += other.rxPrimary;
		this.rxSecondary += other.rxSecondary;
		this.txPrimary += other.txPrimary;
		this.txSecondary += other.txSecondary;
	}

	/**
	 * No clamping is applied: subtracting a counter with rxPrimary 1,500 from one with 1,000
	 * leaves -500.
	 */
	public void subtract(TrafficCounter other) {
		this.rxPrimary -= other.rxPrimary;
		this.rxSecondary -= other.rxSecondary;
		this.txPrimary -= other.txPrimary;
		this.txSecondary -= other.txSecondary;
	}

	public long getTotalRx() {
		return rxPrimary + rxSecondary;
	}

	public long getTotalTx() {
		return txPrimary + txSecondary;
	}
}
