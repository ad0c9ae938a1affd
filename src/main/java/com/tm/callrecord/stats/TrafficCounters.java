/*
 * Per-day usage counters filled by HistogramLoader: total with its home, work and roaming parts,
 * and calls with their unknown, international and domestic parts; add sums another set field by
 * field.
 */
package com.tm.callrecord.stats;

public class TrafficCounters {

    long total = 0;
    long roaming = 0;
    long home = 0;
    long work = 0;
    long calls = 0;
    long unknownCalls = 0;
    long internationalCalls = 0;
    long domesticCalls = 0;

    public long getHome() {
        return home;
    }

    /**
     * Everything counted in total that was not counted as roaming.
     */
    public long getNonRoaming() {
        return this.total - this.roaming;
    }

    public long getRoaming() {
        return roaming;
    }

    public long getTotal() {
        return total;
    }

    public long getWork() {
        return work;
    }

    public void add(TrafficCounters counters) {
        total += counters.total;
        roaming += counters.roaming;
        home += counters.home;
        work += counters.work;
        calls += counters.calls;
        unknownCalls += counters.unknownCalls;
        internationalCalls += counters.internationalCalls;
        domesticCalls += counters.domesticCalls;
    }
}
