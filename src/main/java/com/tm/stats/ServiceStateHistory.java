/*
 * Keeps the last 100 service-state samples, at least one second apart, in a ring buffer and
 * serializes them as "v{1}" followed by one ss{time|state} entry per sample.
 */
package com.tm.stats;

import com.tm.util.CodecUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceStateHistory {

    protected List<ServiceStateSample> samples;

    private int index;

    private class ServiceStateSample {

        private long timestamp;

        private int value;

        public ServiceStateSample(long timestamp, int value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Size of the ring buffer of service state samples.
     */
    private final int MAX_SAMPLES = 100;

    private boolean wrapped;

    public ServiceStateHistory() {
        samples = new ArrayList<ServiceStateSample>(MAX_SAMPLES);
        index = 0;
        wrapped = false;
    }

    public void addSample(long ts, int state) {
        if (samples == null)
            return;
        // Skips a sample less than 1000 ms after the newest stored one; (index + 99) % 100 finds
        // that slot even after index wraps to 0.
        if ((index > 0 || wrapped) && ts - samples.get((index + MAX_SAMPLES - 1) % MAX_SAMPLES).getTimestamp() < 1000L)
            return;

        ServiceStateSample sample = new ServiceStateSample(ts, state);
        // add appends until the list is full; set then overwrites the oldest slot.
        if (index < samples.size())
            samples.set(index, sample);
        else
            samples.add(index, sample);
        index++;
        if (index == MAX_SAMPLES) {
            index = 0;
            wrapped = true;
        }
    }

    /**
     * Emits samples in list order, so once the buffer has wrapped the output starts at slot 0, not
     * at the oldest sample.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        final String VERSION = "v{1}";
        sb.append(VERSION);
        for (ServiceStateSample sample : samples)
            appendSample(sb, sample);
        return sb.toString();
    }

    private void appendSample(StringBuilder sb, ServiceStateSample sample)
    {
        sb.append("ss{").append(CodecUtils.formatLong(sample.getTimestamp(), false)).append("|")
                .append(sample.getValue()).append("}");
    }
}
