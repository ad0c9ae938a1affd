/*
 * Plain record of one uid's received and sent byte counters at a timestamp, with the uid's process
 * importance.
 */
package com.tm.background;

class TrafficSample {
    long timestamp;
    int uid;
    int importance;
    long txBytes;
    long rxBytes;

    /**
     * Takes rx before tx, the reverse of the field order.
     */
    TrafficSample(long timestamp, int uid, int importance, long rxBytes, long txBytes) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.importance = importance;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
