/*
 * Holds parallel start and end timestamp arrays sized at construction, plus a count the caller
 * sets; the getters return the arrays themselves, so they are filled in place.
 */
package com.talravan.measure;

public final class TimingBuffer {

    private long[] startTimes;
    private long[] endTimes;
    private int count;

    public TimingBuffer(int size) {
        this.startTimes = new long[size];
        this.endTimes = new long[size];
    }


    public long[] getStartTimes() {
        return startTimes;
    }

    public long[] getEndTimes() {
        return endTimes;
    }

    public int getCount() {
        return count;
    }

    public TimingBuffer setCount(int count) {
        this.count = count;
        return this;
    }
}
