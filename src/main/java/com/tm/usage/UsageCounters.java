/*
 * Holds usage counts split into a total and its home, work and roaming parts; add sums another
 * instance field by field, and getNonRoaming derives total minus roaming.
 */
package com.tm.usage;

public class UsageCounters {

	public UsageCounters() {
		total = 0;
		roaming = 0;
		home = 0;
		work = 0;
	}

	long total, roaming,
			home, work;

	public long getNonRoaming() {
		return total - roaming;
	}

	public long getWork() {
		return work;
	}

	public long getTotal() {
		return total;
	}

	public long getRoaming() {
		return roaming;
	}

	public long getHome() {
		return home;
	}

	public void add(UsageCounters counters) {
		this.total += counters.total;
		this.roaming += counters.roaming;
		this.home += counters.home;
		this.work += counters.work;
	}

}
